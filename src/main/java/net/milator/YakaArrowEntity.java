/*
 * A player-bound flying arrow that the server steers each tick and the client smooths and traces.
 * On the server, the tick first checks that the owner is present, in the same level, ready, and
 * still records this entity's UUID under "arrow"; if not, the arrow is finished or discarded.
 * Otherwise the mode picks a goal point, navigate turns it into the next waypoint, and velocity is
 * blended toward it and clipped against blocks. strike then damages entities along the segment.
 * The client side only eases toward positions from m_6453_ and keeps a short trail of recent
 * points.
 */
package net.milator;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class YakaArrowEntity extends Entity {
    public static final int GUIDE = 0, SWEEP = 1, HOVER = 2, RETURN = 3, SENTRY = 4;
    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(YakaArrowEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(YakaArrowEntity.class, EntityDataSerializers.f_135028_);
    public final ArrayDeque<Vec3> trail = new ArrayDeque<>();
    /**
     * hits maps an entity UUID to the tick it was last struck, which feeds both the cooldown and
     * target ordering; swept collects everything struck during the current sweep.
     */
    private Vec3 lerpTarget; private int lerpSteps; private final Map<UUID, Integer> hits = new HashMap<>(); private final Set<UUID> swept = new HashSet<>();
    private final ArrayDeque<Vec3> route = new ArrayDeque<>(); private UUID target; private int stalled, returnTicks, nextRoute, nextScan, lastAim; private Vec3 velocity = Vec3.f_82478_, routeGoal = Vec3.f_82478_;
    public YakaArrowEntity(EntityType<? extends YakaArrowEntity> type, Level level) { super(type, level); f_19794_ = true; f_19811_ = true; }
    protected void m_8097_() { f_19804_.m_135372_(OWNER, Optional.empty()); f_19804_.m_135372_(MODE, HOVER); }
    public void bind(ServerPlayer player) { f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_())); }
    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(new UUID(0,0)); }
    public int mode() { return f_19804_.m_135370_(MODE); }
    /**
     * Values outside GUIDE..SENTRY are ignored. Every accepted change drops the target, the
     * counters, the scan and route timers and the queued route, so a new mode starts fresh; HOVER
     * and RETURN also stop the arrow at once.
     */
    public void mode(int newMode) { if (newMode < GUIDE || newMode > SENTRY) return; f_19804_.m_135381_(MODE, newMode); target = null; stalled = 0; returnTicks = 0; nextScan = 0; nextRoute = 0; route.clear(); if (newMode == HOVER || newMode == RETURN) velocity = Vec3.f_82478_; }
    public void resetSweep() { swept.clear(); target = null; }
    boolean engaged(){ return target != null; } static Vec3 home(ServerPlayer p){ double r=Math.toRadians(p.f_20883_); return p.m_146892_().m_82520_(Math.cos(r)*.65,-.14,Math.sin(r)*.65); }
    /**
     * An entity counts as recent for 20 ticks after a hit; with no entry, the default of -100
     * leaves it well past the window.
     */
    boolean recent(LivingEntity e){ return f_19797_ - hits.getOrDefault(e.m_20148_(), -100) < 20; }
    /**
     * The stored target is looked up in this level first, then among players, and is kept only
     * while YonduService.target still accepts it for this owner.
     */
    LivingEntity current(ServerPlayer p){ var e=((ServerLevel)m_9236_()).m_8791_(target==null?new UUID(0,0):target); if(e==null&&target!=null)e=p.m_284548_().m_46003_(target); return e instanceof LivingEntity l&&YonduService.target(p,l)?l:null; }
    public void m_8119_() {
        super.m_8119_();
        // Client branch: it moves 1/lerpSteps of the way to lerpTarget, so two steps cover half,
        // then the rest.
        if (m_9236_().f_46443_) {
            if (lerpSteps > 0) {
                m_146884_(m_20182_().m_165921_(lerpTarget, 1 / (double) lerpSteps));
                lerpSteps--;
            }
            // A jump of more than 16 blocks (squared distance 256) clears the trail so no streak
            // is drawn across a teleport; the trail keeps at most 24 points.
            if (!trail.isEmpty() && trail.getLast().m_82557_(m_20182_()) > 256) trail.clear();
            trail.addLast(m_20182_());
            while (trail.size() > 24) trail.removeFirst();
            return;
        }
        ServerLevel sl = (ServerLevel) m_9236_(); ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(ownerId()); if (p == null && sl.m_8791_(ownerId()) instanceof ServerPlayer sp) p = sp;
        if (p != null && p.m_9236_() == m_9236_() && YonduService.ready(p) && YonduService.data(p).m_128403_("arrow") && m_20148_().equals(YonduService.data(p).m_128342_("arrow"))) {
            // Beyond 64 blocks from the owner the arrow is forced home. Hit records older than 60
            // ticks are pruned, well after the 20-tick cooldown has ended.
            if (m_20280_(p) > 64*64 && mode() != RETURN) mode(RETURN); hits.entrySet().removeIf(e -> f_19797_ - e.getValue() > 60);
            Vec3 home = home(p); Vec3 desired;
            // RETURN ends after 60 ticks or once within squared distance .65 of the home point
            // beside the player's eyes.
            if (mode() == RETURN) { returnTicks++; if (returnTicks > 60 || m_20182_().m_82557_(home) < .65) { YonduService.finish(p, this); return; } desired = home; }
            else if (mode() == HOVER) desired = home.m_82520_(0, .025 * Math.sin(f_19797_ * .1), 0);
            else if (mode() == SWEEP || mode() == SENTRY) {
                // A held target is dropped if it is gone, on cooldown, out of range (20 for
                // SENTRY, 32 otherwise), or already swept in SWEEP.
                LivingEntity t = current(p); int range = mode()==SENTRY?20:32; if (t == null || recent(t) || p.m_20280_(t) > range*range || (mode()==SWEEP && swept.contains(t.m_20148_()))) { target = null; t = null; }
                if (t == null && f_19797_ >= nextScan) { nextScan = f_19797_ + 4; t = findTarget(p); if (t != null) target = t.m_20148_(); }
                // nextScan equal to now+4 means a scan ran this tick and found nothing, so SWEEP
                // ends; it also ends after 6 victims, or 10 with "mastery".
                if (mode() == SWEEP && ((t == null && nextScan == f_19797_ + 4) || swept.size() >= (YonduService.trained(p, "mastery") ? 10 : 6))) { mode(HOVER); desired = home; }
                else if (t == null) desired = home.m_82520_(Math.cos(f_19797_ * .07) * .3, .03 * Math.sin(f_19797_ * .09), Math.sin(f_19797_ * .07) * .3);
                else desired = lead(p, t);
            } else {
                // A fresh aim target wins. An older one is kept only if it was aimed at within 5
                // ticks, is within 32 blocks, and is visible inside the look cone (dot product at
                // least .94); otherwise the arrow flies to the aim point.
                LivingEntity t = YonduService.aimTarget(p); LivingEntity c = current(p); if (t != null && !recent(t)) { target = t.m_20148_(); lastAim = f_19797_; c = t; } else if (c == null || recent(c) || f_19797_ - lastAim > 5 || p.m_20280_(c) > 32*32 || p.m_20154_().m_82526_(YonduService.center(c).m_82546_(p.m_146892_()).m_82541_()) < .94 || !p.m_142582_(c)) c = null;
                if (c != null) desired = lead(p, c); else { target = null; desired = YonduService.aimPoint(p); }
            }
            // HOVER and idle SENTRY scale speed with distance: 2 blocks away gives min(1.5, 1.3) =
            // 1.3, and 0.2 blocks away is raised to the 0.25 floor.
            Vec3 next = navigate(p, desired); Vec3 to = next.m_82546_(m_20182_()); double dist = to.m_82553_(); double speed = mode()==HOVER || (mode()==SENTRY&&!engaged()) ? Math.min(1.5, Math.max(.25, dist * .65)) : YonduService.speed(p);
            // Each step is also capped at .95*sqrt(dist), so the arrow slows near the goal. Below
            // .055 it stops, and when overshoot is close in line with the goal it lands exactly on
            // it.
            double step = Math.min(speed, Math.sqrt(dist) * .95); Vec3 want = dist < .015 ? Vec3.f_82478_ : to.m_82490_(step / dist); velocity = velocity.m_165921_(want, mode()==GUIDE ? .68 : .55); if (dist < .055) velocity = Vec3.f_82478_; else if (velocity.m_82553_() > dist && velocity.m_82541_().m_82526_(to.m_82541_()) > .92) velocity = to; if (velocity.m_82553_() > speed) velocity = velocity.m_82541_().m_82490_(speed);
            // On a block hit the arrow stops .09 short of the surface. After more than 20 blocked
            // ticks it gives up: RETURN finishes, and any other mode falls back to HOVER.
            Vec3 start = m_20182_(), end = start.m_82549_(velocity); BlockHitResult clip = m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)); if (clip.m_6662_() != HitResult.Type.MISS) { end = clip.m_82450_().m_82546_(velocity.m_82541_().m_82490_(.09)); velocity = Vec3.f_82478_; route.clear(); stalled++; if (stalled > 20) { if (mode()==RETURN) { YonduService.finish(p, this); return; } target = null; mode(HOVER); } } else if (start.m_82557_(end) > 1e-4) stalled = 0;
            if (mode()==GUIDE || mode()==SWEEP || mode()==SENTRY) strike(p,start,end); m_146884_(end); m_20256_(velocity);
            if (velocity.m_82556_()>1e-5){ m_146922_((float)Math.toDegrees(Math.atan2(velocity.f_82479_,velocity.f_82481_))); m_146926_((float)-Math.toDegrees(Math.atan2(velocity.f_82480_,velocity.m_165924_()))); }
        } else { if (p != null) YonduService.finish(p, this); else m_146870_(); }
    }
    /**
     * The target's motion is projected forward by the flight time, capped at 3, and that offset is
     * limited to one block. The lead point is used only if it is clear from the target's centre.
     */
    Vec3 lead(ServerPlayer p, LivingEntity t){ double time=Math.min(3,m_20270_(t)/YonduService.speed(p)); Vec3 v=t.m_20184_().m_82490_(time); if(v.m_82553_()>1)v=v.m_82541_(); Vec3 aim=YonduService.center(t).m_82549_(v); return YonduService.clear(p,YonduService.center(t),aim)?aim:YonduService.center(t); }
    /**
     * When the goal is in clear line the arrow heads straight at it. Otherwise a path is replanned
     * at most every 12 ticks, or when the goal has moved more than 2 blocks. The first node is
     * dropped, and waypoints are popped once within 0.1.
     */
    Vec3 navigate(ServerPlayer p, Vec3 goal){ if (YonduService.clear(p,m_20182_(),goal)) {route.clear(); return goal;} if(routeGoal.m_82557_(goal)>4)route.clear(); if(route.isEmpty()&&f_19797_>=nextRoute){nextRoute=f_19797_+12;routeGoal=goal;List<Vec3> path=OmegaPaths.find(p.m_284548_(),this,m_20182_(),goal);if(path.size()>1)route.addAll(path.subList(1,path.size()));} while(!route.isEmpty()&&m_20182_().m_82557_(route.peek())<.01)route.remove(); return route.isEmpty()?goal:route.peek(); }
    /**
     * Among valid candidates it picks the one hit longest ago (never-hit first), then the nearest
     * to the arrow; SWEEP only considers Enemy entities not yet swept.
     */
    LivingEntity findTarget(ServerPlayer p){ int range = mode()==SENTRY ? 20 : 32; return YonduService.nearby(p,p.m_20191_().m_82400_(range)).stream().filter(e->YonduService.target(p,e)&&p.m_20280_(e)<=range*range&&!recent(e)&&(mode()==SENTRY||e instanceof Enemy&&!swept.contains(e.m_20148_()))&&YonduService.clear(p,m_20182_(),YonduService.center(e))).min(Comparator.<LivingEntity>comparingInt(e->hits.getOrDefault(e.m_20148_(),-100)).thenComparingDouble(this::m_20280_)).orElse(null); }
    void strike(ServerPlayer p, Vec3 start, Vec3 end) {
        // A hit needs the entity's box, grown by .16, to contain the start or cross the segment.
        // SENTRY may hit only its locked target within 20 blocks, and GUIDE only within 32.
        for (LivingEntity e : YonduService.nearby(p, new AABB(start, end).m_82400_(.28))) if (YonduService.target(p, e) && !recent(e) && (mode()!=SENTRY || (p.m_20280_(e)<=400&&target!=null&&target.equals(e.m_20148_()))) && (mode()!=GUIDE||p.m_20280_(e)<=1024) && (mode()!=SWEEP||e instanceof Enemy&&!swept.contains(e.m_20148_())) && (e.m_20191_().m_82400_(.16).m_82390_(start) || !e.m_20191_().m_82400_(.16).m_82371_(start,end).isEmpty()) && YonduService.clear(p, start, YonduService.center(e))) {
            hits.put(e.m_20148_(), f_19797_); swept.add(e.m_20148_());
            // Players take 8 damage, or 12 with "piercing"; others take YonduService.damage. The
            // sound plays only when m_6469_ reports success.
            if (e.m_6469_(p.m_269291_().m_269525_(this, p), e instanceof Player ? (YonduService.trained(p,"piercing")?12:8) : YonduService.damage(p))) m_9236_().m_5594_(null, e.m_20183_(), SoundEvents.f_12514_, SoundSource.PLAYERS, .45f, 1.5f);
            if (mode()==SENTRY) target = null;
        }
    }
    /**
     * When the flag is set the entity is placed directly and the trail is reset. Otherwise
     * interpolation is clamped to 1 or 2 steps, and yaw and pitch are eased 65% toward the new
     * values.
     */
    public void m_6453_(double x,double y,double z,float yaw,float pitch,int steps,boolean peql){ if(peql){m_6034_(x,y,z);trail.clear();lerpSteps=0;} else {lerpTarget=new Vec3(x,y,z);lerpSteps=Math.max(1,Math.min(2,steps));} m_146922_(Mth.m_14189_(.65f,m_146908_(),yaw));m_146926_(Mth.m_14179_(.65f,m_146909_(),pitch)); }
    /**
     * No NBT is read or written, and rendering is limited to squared distances under 96*96.
     */
    public boolean m_142391_(){ return false; } public boolean m_6783_(double d){ return d < 96*96; } protected void m_7378_(CompoundTag tag){} protected void m_7380_(CompoundTag tag){}
    public Packet<ClientGamePacketListener> m_5654_(){ return NetworkHooks.getEntitySpawningPacket(this); }
}
