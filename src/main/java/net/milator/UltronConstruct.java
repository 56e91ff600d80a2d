/*
 * A flying construct owned by a player, in three kinds (core, drone, shell). Owner, kind, boot and
 * firing countdowns, sleep, combat and cannon side live in synced entity data, so client rendering
 * can read them. On the server each tick first checks the entity against its node in the
 * UltronWorld registry, and removes it on any mismatch. Only drones go on to age, pick targets
 * with acquire, choose a point with patrol or flank, steer through navigate and RepulsorControl,
 * and fire through UltronService. On the client the tick only eases the animation values that the
 * partial-tick getters interpolate.
 */
package net.milator;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public final class UltronConstruct extends FlyingMob implements OwnableEntity {
    /**
     * Kind values. Loading clamps the stored kind to 0..2. acquire and m_8119_ also compare the
     * owner's directive number against these same values.
     */
    public static final int CORE = 0, DRONE = 1, SHELL = 2;
    /**
     * Each key is registered on this class; m_8097_ gives every one its default value.
     */
    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> BOOT = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Integer> FIRE = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Boolean> SLEEP = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135035_);
    static final EntityDataAccessor<Boolean> COMBAT = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135035_);
    static final EntityDataAccessor<Boolean> LEFT = SynchedEntityData.m_135353_(UltronConstruct.class, EntityDataSerializers.f_135035_);
    /**
     * Remaining lifetime of a drone in ticks. It drops by one each active drone tick and removes
     * the entity at zero; it is saved and clamped to 0..6000 on load.
     */
    int life = 6000;
    /**
     * Both hold absolute values of the tick counter f_19797_. Saving stores nextShot as a wait
     * relative to that counter.
     */
    long nextShot, nextPath;
    /**
     * Passed to world.record and saved with the entity.
     */
    boolean paid;
    /**
     * The unclamped goal last given to navigate; idle clears it.
     */
    Vec3 flightGoal;
    /**
     * Push away from same-owner drones, rebuilt every 4 ticks and added to each RepulsorControl
     * step.
     */
    Vec3 separation = Vec3.f_82478_;
    /**
     * Largest step per tick that RepulsorControl may take; recomputed every drone tick.
     */
    double cruise = .38;
    /**
     * Consecutive ticks without line of sight to the target; at 60 the target is dropped.
     */
    int lostSight;

    /**
     * Client-only animation state. Each old* copy keeps the previous tick's value for
     * interpolation.
     */
    float bank, oldBank, lean, oldLean, thrust, oldThrust, alert, oldAlert;

    /**
     * Installs RepulsorControl, so every movement request is carried out by setting velocity
     * directly.
     */
    public UltronConstruct(EntityType<? extends UltronConstruct> type, Level level) {
        super(type, level);
        f_21342_ = new RepulsorControl();
        m_20242_(true);
        m_21553_(false);
        f_21364_ = 0;
    }

    /**
     * Defaults describe a drone with a 50-tick boot, matching what configure sets for drones.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty()); f_19804_.m_135372_(KIND, DRONE);
        f_19804_.m_135372_(BOOT, 50); f_19804_.m_135372_(FIRE, 0); f_19804_.m_135372_(SLEEP, false);
        f_19804_.m_135372_(COMBAT, false); f_19804_.m_135372_(LEFT, false);
    }

    @Override protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation navigator = new FlyingPathNavigation(this, level);
        navigator.m_26440_(false);
        navigator.m_26443_(false);
        return navigator;
    }
    /**
     * No goals are registered; all behaviour runs in m_8119_.
     */
    @Override protected void m_8099_() { }

    public UUID ownerId() { return f_19804_.m_135370_(OWNER).orElse(null); }
    @Override public UUID m_21805_() { return ownerId(); }
    public LivingEntity m_269323_() { return owner(); }
    /**
     * Looks in this level's players first, then in the server's player list, so an owner in
     * another dimension is still found. On the client the second lookup yields null.
     */
    public ServerPlayer owner() {
        if (ownerId() == null) return null;
        Player resident = m_9236_().m_46003_(ownerId());
        if (resident instanceof ServerPlayer found) return found;
        return m_9236_() instanceof ServerLevel server ? server.m_7654_().m_6846_().m_11259_(ownerId()) : null;
    }
    public int kind() { return f_19804_.m_135370_(KIND); }
    public int boot() { return f_19804_.m_135370_(BOOT); }
    public int firing() { return f_19804_.m_135370_(FIRE); }
    public boolean sleeping() { return f_19804_.m_135370_(SLEEP); }
    public boolean engaged() { return f_19804_.m_135370_(COMBAT); }
    public boolean leftCannon() { return f_19804_.m_135370_(LEFT); }
    /**
     * Each getter blends the previous and current tick's value by the partial tick.
     */
    public float engagement(float ticks) { return Mth.m_14179_(ticks, oldAlert, alert); }
    public float bank(float ticks) { return Mth.m_14179_(ticks, oldBank, bank); }
    public float lean(float ticks) { return Mth.m_14179_(ticks, oldLean, lean); }
    public float thrust(float ticks) { return Mth.m_14179_(ticks, oldThrust, thrust); }

    /**
     * Sets max health by kind (80 core, 60 shell, 36 drone) and two more attribute bases. A fresh
     * chassis gets full health; otherwise the old fraction is kept. For example, 18 of 36 gives
     * 0.5, which becomes 30 of 60 after a switch to shell. Math.max(1, ...) avoids dividing by
     * zero.
     */
    void chassis(boolean fresh) {
        // Keeps the current health fraction when the stats are reapplied
        float rate = m_21223_() / Math.max(1.0F, m_21233_());
        m_21051_(Attributes.f_22276_).m_22100_(kind() == CORE ? 80 : kind() == SHELL ? 60 : 36);
        m_21051_(Attributes.f_22284_).m_22100_(kind() == CORE ? 12 : 10);
        m_21051_(Attributes.f_22285_).m_22100_(kind() == DRONE ? 2 : 4);
        m_21153_(fresh ? m_21233_() : m_21233_() * rate);
    }

    /**
     * Call once after spawning. Cores and shells boot for 80 ticks and drones for 50. KIND changes
     * before chassis, so the right stats apply; the dimensions are then refreshed for the new
     * kind.
     */
    void configure(ServerPlayer owner, int kind, boolean paid) {
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_())); f_19804_.m_135381_(KIND, kind);
        f_19804_.m_135381_(BOOT, kind == DRONE ? 50 : 80); this.paid = paid;
        chassis(true); m_6593_(Component.m_237113_(kind == CORE ? "Ultron Kernel" : kind == SHELL ? "Standby Chassis" : "Ultron Sentry"));
        m_21530_(); m_6210_();
    }

    /**
     * Hitbox size is chosen per kind, so a KIND change must be followed by a dimensions refresh.
     */
    @Override public EntityDimensions m_6972_(Pose pose) {
        return kind() == CORE ? EntityDimensions.m_20395_(.9f, 1.2f) : kind() == DRONE ? EntityDimensions.m_20395_(.58f, 1.5f) : EntityDimensions.m_20395_(.7f, 1.9f);
    }

    /**
     * Runs on both sides whenever synced data changes, so a client resizes as soon as it learns
     * the kind.
     */
    @Override public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (KIND.equals(key)) m_6210_();
    }

    @Override public boolean m_6072_() { return false; }
    @Override public void m_6043_() { }
    @Override public boolean m_142391_() { return kind() != DRONE; }
    @Override protected void m_6668_(DamageSource source) { }
    /**
     * The owner's team stands in for the construct's, so team checks follow the owner while they
     * are online.
     */
    @Override public Team m_5647_() {
        ServerPlayer player = owner(); return player == null ? super.m_5647_() : player.m_5647_();
    }
    /**
     * If the owner is offline, only the server PvP setting decides whether another player's hit is
     * refused.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // Another player may only hurt an owned construct when PvP is on and they could hurt its owner
        if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer attacker && (ownerId() != null && !ownerId().equals(attacker.m_20148_()))) {
            ServerPlayer player = owner();
            if (!((ServerLevel)m_9236_()).m_7654_().m_129799_() || (player != null && (!attacker.m_7099_(player) || player.m_7307_(attacker)))) return false;
        }
        return super.m_6469_(source, amount);
    }
    /**
     * A target is only allowed while the owner is online and UltronService.ready holds. It must
     * not be the construct itself or an ally, and ShowtimePower.target must approve it for the
     * owner.
     */
    public boolean m_6779_(LivingEntity target) {
        ServerPlayer player = owner();
        return player != null && UltronService.ready(player) && target != this && !m_7307_(target) && ShowtimePower.target(player, target);
    }
    /**
     * The owner and every construct with the same owner id count as allies, so constructs never
     * target one another or their owner.
     */
    @Override public boolean m_7307_(Entity other) {
        if (ownerId() != null && (ownerId().equals(other.m_20148_()) || other instanceof UltronConstruct mate && ownerId().equals(mate.ownerId()))) return true;
        return super.m_7307_(other);
    }
    /**
     * Only drones take knockback; cores and shells keep their place.
     */
    @Override public void m_5997_(double strength, double x, double z) { if (kind() == DRONE) super.m_5997_(strength, x, z); }

    /**
     * Only the owner gets a response. Sneaking dismantles the construct; otherwise its id is
     * stored as "selected" in the owner's data, with a message and an effect. The owner always
     * gets SUCCESS, everyone else PASS.
     */
    @Override protected InteractionResult m_6071_(Player interacter, InteractionHand hand) {
        if (!(interacter instanceof ServerPlayer player) || !player.m_20148_().equals(ownerId())) return InteractionResult.PASS;
        if (player.m_6144_()) UltronService.dismantle(player, this);
        else {
            UltronService.data(player).m_128362_("selected", m_20148_());
            ShowtimePower.tell(player, kind() == CORE ? UltronService.status(player) : kind() == DRONE ? "Sentry selected. Use Legion Directive to change orders; sneak-use to dismantle." : "Standby chassis selected. Transfer to take its body; sneak-use to dismantle.");
            UltronNetwork.effect(player, 3, m_20182_(), m_20182_().m_82520_(0, m_20206_(), 0), 24);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The check uses squared distance: a radius of 20 means a squared distance under 400 from the
     * guard point.
     */
    boolean valid(LivingEntity candidate, Vec3 around, double radius) {
        return candidate != null && candidate.m_6084_() && m_6779_(candidate) && candidate.m_20238_(around) < radius * radius;
    }

    /**
     * Priority: the owner's marked entity, then whoever hit the owner in the last 160 ticks, then
     * whoever hit this construct in that window. Next the current target is kept while valid and
     * lostSight is under 60. Last comes a scored scan. Radius is 48 for directive 2, 20 for
     * directive 1, 28 otherwise.
     */
    void acquire(ServerPlayer owner, Vec3 around, int directive) {
        double radius = directive == SHELL ? 48 : directive == DRONE ? 20 : 28;
        LivingEntity mark = UltronService.marked(owner);
        if (valid(mark, around, radius)) { m_6710_(mark); return; }
        LivingEntity player = owner.m_21188_();
        if (owner.f_19797_ - owner.m_21213_() < 160 && valid(player, around, radius)) { m_6710_(player); return; }
        LivingEntity attacker = m_21188_();
        if (f_19797_ - m_21213_() < 160 && valid(attacker, around, radius)) { m_6710_(attacker); return; }
        if (valid(m_5448_(), around, radius) && lostSight < 60) return;
        List<UltronConstruct> drones = m_9236_().m_6443_(UltronConstruct.class, m_20191_().m_82400_(24),
                drone -> drone != this && Objects.equals(drone.ownerId(), ownerId()));
        // Prefer close monsters that fewer allied constructs are already targeting
        m_6710_(m_9236_().m_6443_(Monster.class, m_20191_().m_82400_(24), monster -> valid(monster, around, Math.min(radius, 28)) && m_142582_(monster)).stream()
                .min(Comparator.comparingDouble(monster -> m_20280_(monster) + drones.stream().filter(drone -> drone.m_5448_() == monster).count() * 45))
                .orElse(null));
    }

    /**
     * Each entity id gives a fixed phase and an orbit radius of 2.5, 2.95 or 3.4. When not
     * guarding and the owner moves horizontally, the ring turns with the owner's yaw and centres 4
     * ticks ahead along their velocity. Otherwise it slowly turns, with the direction set by id
     * parity.
     */
    Vec3 patrol(ServerPlayer owner, Vec3 guard, boolean guarding) {
        boolean dynamic = !guarding && owner.m_20184_().m_165925_() > .025;
        double phase = m_19879_() * 2.399963;
        double offset = phase + (dynamic ? Math.toRadians(owner.m_146908_()) : f_19797_ * .009 * (m_19879_() % 2 == 0 ? 1 : -1));
        double orbit = 2.5 + Math.floorMod(m_19879_(), 3) * .45;
        Vec3 center = guard.m_82549_(dynamic ? owner.m_20184_().m_82490_(4) : Vec3.f_82478_);
        // 12 candidates are tried, four quarter points at each of three heights. The first loaded
        // one the hitbox fits into wins; failing all, the construct stays put.
        for (double height : new double[] {1.7, .5, .05}) for (int i = 0; i < 4; i++) {
            Vec3 point = center.m_82520_(Math.sin(offset + i * Math.PI / 2) * orbit, height + Math.sin(f_19797_ * .045 + phase) * .08,
                    Math.cos(offset + i * Math.PI / 2) * orbit);
            if (m_9236_().m_46805_(BlockPos.m_274446_(point)) && m_9236_().m_45756_(this, m_20191_().m_82383_(point.m_82546_(m_20182_())))) return point;
        }
        return m_20182_();
    }

    /**
     * yaw points from the target toward this construct. Offsets favour the side chosen by id
     * parity, and the gap is 7.5 to 9.5 blocks by id.
     */
    Vec3 flank(LivingEntity target) {
        double yaw = Math.atan2(m_20189_() - target.m_20189_(), m_20185_() - target.m_20185_());
        double side = m_19879_() % 2 == 0 ? 1 : -1;
        double gap = 7.5 + Math.floorMod(m_19879_(), 3);
        Vec3 fallback = null;
        for (double offset : new double[] {side * .32, side * .8, -side * .65, side * 1.4}) {
            Vec3 candidate = target.m_20182_().m_82520_(Math.cos(yaw + offset) * gap, 1.5 + Math.sin(f_19797_ * .055 + m_19879_()) * .22, Math.sin(yaw + offset) * gap);
            if (!m_9236_().m_46805_(BlockPos.m_274446_(candidate))
                    || !m_9236_().m_45756_(this, m_20191_().m_82383_(candidate.m_82546_(m_20182_())))) continue;
            // The first free spot is kept as a fallback. A spot wins outright only if the line
            // from eye height to the target's centre is clear; with no free spot the construct
            // rises half a block in place.
            if (fallback == null) fallback = candidate;
            if (UltronService.clear(this, candidate.m_82520_(0, m_20192_(), 0), ShowtimePower.center(target))) return candidate;
        }
        return fallback == null ? m_20182_().m_82520_(0, .5, 0) : fallback;
    }

    /**
     * Goals farther than 12 blocks (144 squared) are cut to 12 along the way. A goal 30 blocks
     * east becomes one 12 east, while flightGoal keeps the full goal.
     */
    void navigate(Vec3 goal) {
        flightGoal = goal;
        Vec3 to = goal.m_82546_(m_20182_());
        if (to.m_82556_() > 144) { goal = m_20182_().m_82549_(to.m_82541_().m_82490_(12)); to = goal.m_82546_(m_20182_()); }
        if (!m_9236_().m_46805_(BlockPos.m_274446_(goal))) {
            // An unloaded goal stops the path and parks the move control on the current position.
            m_21573_().m_26573_(); f_21342_.m_6849_(m_20185_(), m_20186_(), m_20189_(), 1); return;
        }
        // Fly straight when the way is clear, otherwise fall back to path finding
        if (UltronService.clear(this, m_20191_().m_82399_(), goal.m_82520_(0, m_20206_() * .5, 0))
                && m_9236_().m_45756_(this, m_20191_().m_82369_(to.m_82541_().m_82490_(Math.min(2.5, to.m_82553_()))))) {
            m_21573_().m_26573_(); f_21342_.m_6849_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1);
        } else {
            // Repathing is throttled to once every 8 ticks. When the path is done, the construct
            // holds its position.
            if (f_19797_ >= nextPath) {
                nextPath = f_19797_ + 8;
                m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, 1);
            }
            if (m_21573_().m_26571_()) f_21342_.m_6849_(m_20185_(), m_20186_(), m_20189_(), 1);
        }
    }

    void idle() {
        flightGoal = null; f_19804_.m_135381_(COMBAT, false); m_6710_(null); m_21573_().m_26573_();
    }

    public Vec3 muzzle() { return muzzle(leftCannon()); }
    /**
     * Muzzle is 1.13 up, 0.25 to the side of the body yaw (negative for the left cannon), and 0.25
     * forward along the look vector.
     */
    public Vec3 muzzle(boolean left) {
        double radians = Math.toRadians(f_20883_), side = left ? -1 : 1;
        return m_20182_().m_82520_(0, 1.13, 0)
                .m_82520_(-Math.cos(radians) * side * .25, 0, -Math.sin(radians) * side * .25)
                .m_82549_(m_20154_().m_82490_(.25));
    }

    /**
     * Each value moves 20% toward its aim per tick (thrust 22%). Bank and thrust aim at zero while
     * asleep or booting. For example, a horizontal speed of .325 aims thrust at .5.
     */
    void visuals() {
        oldBank = bank; oldLean = lean; oldThrust = thrust; oldAlert = alert;
        alert = Mth.m_14179_(.2f, alert, engaged() ? 1f : 0f);
        Vec3 velocity = m_20184_();
        float speed = (float)velocity.m_165924_();
        float turnRate = Mth.m_14177_(m_146908_() - f_19859_) * 0.017453292F;
        float strafe = (float)(velocity.f_82479_ * Math.cos(Math.toRadians(f_20883_)) + velocity.f_82481_ * Math.sin(Math.toRadians(f_20883_)));
        bank = Mth.m_14179_(.2f, bank, sleeping() || boot() > 0 ? 0 : Mth.m_14036_(-turnRate * 1.5f + strafe * .3f, -.38f, .38f));
        lean = Mth.m_14179_(.2f, lean, sleeping() ? 0 : Mth.m_14036_(speed * .32f - (float)velocity.f_82480_ * .15f, -.16f, .38f));
        thrust = Mth.m_14179_(.22f, thrust, sleeping() || boot() > 0 ? 0 : Mth.m_14036_(speed / .65f, 0, 1));
    }

    @Override public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) { visuals(); return; }
        // The registry node must exist and agree on owner and kind; otherwise the entity removes
        // itself, so stale copies vanish.
        UltronWorld world = UltronWorld.get(((ServerLevel)m_9236_()).m_7654_());
        UltronWorld.Node node = world.nodes.get(m_20148_());
        if (ownerId() == null || node == null || !ownerId().equals(node.owner()) || kind() != node.kind()) { m_146870_(); return; }
        if (!m_6084_()) return;
        // Every 40 ticks the registry position is refreshed if the entity has moved more than half
        // a block (.25 squared).
        if (f_19797_ % 40 == 0 && node.position().m_82557_(m_20182_()) > .25) world.record(this, paid);
        // While booting, the construct only counts down and is held still.
        if (boot() > 0) { f_19804_.m_135381_(BOOT, boot() - 1); m_20256_(Vec3.f_82478_); return; }
        if (firing() > 0) f_19804_.m_135381_(FIRE, firing() - 1);
        // Cores and shells never move or fight on their own.
        if (kind() != DRONE) { m_21573_().m_26573_(); m_20256_(Vec3.f_82478_); return; }
        if (--life <= 0) { m_146870_(); return; }
        if (StarroService.controlled(this) || DeadmanService.controlled(this)) { idle(); return; }
        ServerPlayer owner = owner();
        // Awake needs an online, ready owner in the same level, within 160 blocks (25600 squared),
        // with brownout_until not later than now.
        boolean awake = owner != null && UltronService.ready(owner) && owner.m_9236_() == m_9236_()
                && owner.m_20280_(this) < 25600
                && UltronService.data(owner).m_128454_("brownout_until") <= UltronService.now(owner);
        f_19804_.m_135381_(SLEEP, !awake);
        if (!awake) {
            idle(); m_20256_(m_20184_().m_82490_(.6));
            // While asleep, velocity decays by 0.6 per tick; a drone whose owner is offline is
            // removed.
            if (owner == null) m_146870_();
            return;
        }
        int directive = UltronService.data(owner).m_128451_("directive");
        // Directive 1 guards the stored point; other directives follow the owner. A guard point
        // more than 96 blocks from the owner falls back to the owner.
        Vec3 guard = directive == 1 ? new Vec3(UltronService.data(owner).m_128459_("guard_x"),
                UltronService.data(owner).m_128459_("guard_y"), UltronService.data(owner).m_128459_("guard_z")) : owner.m_20182_();
        if (guard.m_82557_(owner.m_20182_()) > 96 * 96) guard = owner.m_20182_();
        // Targets are picked every 8 ticks but checked every tick, so an invalid target is dropped
        // at once.
        if (f_19797_ % 8 == 0) acquire(owner, guard, directive);
        LivingEntity target = m_5448_();
        if (!valid(target, guard, directive == SHELL ? 48 : directive == DRONE ? 20 : 28)) { target = null; m_6710_(null); }
        if (target != null) { lostSight = m_142582_(target) ? 0 : lostSight + 1; if (lostSight >= 60) { target = null; m_6710_(null); lostSight = 0; } }
        else lostSight = 0;
        f_19804_.m_135381_(COMBAT, target != null);
        if (f_19797_ % 4 == 0) {
            // Push away from nearby sentries of the same owner so they don't stack
            separation = Vec3.f_82478_;
            for (UltronConstruct mate : m_9236_().m_6443_(UltronConstruct.class, m_20191_().m_82400_(1.8),
                    drone -> drone != this && drone.kind() == DRONE && Objects.equals(drone.ownerId(), ownerId()))) {
                Vec3 away = m_20182_().m_82546_(mate.m_20182_());
                // Coincident drones would give a zero vector, so an id-based direction is used
                // instead.
                if (away.m_82556_() < .01) away = new Vec3(Math.sin(m_19879_()), .2, Math.cos(m_19879_()));
                // Closer mates push harder, up to a distance of .6; the sum is then capped to
                // length .2 once it passes .2 (.04 squared).
                separation = separation.m_82549_(away.m_82541_().m_82490_(.12 / Math.max(.6, away.m_82553_())));
            }
            if (separation.m_82556_() > .04) separation = separation.m_82541_().m_82490_(.2);
        }
        Vec3 flying = target == null ? patrol(owner, guard, directive == 1) : flank(target);
        double distance = m_20182_().m_82554_(guard);
        // Combat uses .42. Beyond 10 blocks from the guard it is max(.9, ownerSpeed*1.5+.35) plus
        // .006 per block, capped at 3.2; a still owner 50 blocks off gives 1.2. The result is
        // scaled by an attribute value over .65.
        cruise = target != null ? .42 : distance > 10 ? Math.min(3.2, Math.max(.9, owner.m_20184_().m_82553_() * 1.5 + .35) + distance * .006) : .38;
        cruise *= m_21133_(Attributes.f_22280_) / .65;
        // navigate must run every tick, because RepulsorControl consumes each move request.
        navigate(flying);
        Vec3 velocity = m_20184_();
        // The body faces the target, else its own velocity when horizontal speed squared exceeds
        // .008, else the owner's look direction.
        Vec3 bodyVector = target != null ? target.m_20182_().m_82546_(m_20182_()) : velocity.m_165925_() > .008 ? velocity : owner.m_20154_();
        // atan2 gives the travel angle in degrees; subtracting 90 turns it into entity yaw, which
        // the body then eases toward by 20%.
        float yaw = (float)(Math.atan2(bodyVector.f_82481_, bodyVector.f_82479_) * 57.2957763671875) - 90;
        m_146922_(Mth.m_14189_(.2f, m_146908_(), yaw)); f_20883_ = m_146908_();
        if (target != null) {
            m_21563_().m_24960_(target, 25, 25);
            if (f_19797_ >= nextShot && m_20280_(target) < 24 * 24 && m_142582_(target)) {
                // A successful shot waits 32 ticks (20 when overclocked) plus 0 to 3 by id, so
                // drones stagger; a failed shot retries after 3 ticks.
                if (UltronService.droneShot(owner, this, target)) nextShot = f_19797_ + (UltronService.overclocked(owner) ? 20 : 32) + Math.floorMod(m_19879_(), 4);
                else nextShot = f_19797_ + 3;
            }
        } else m_21563_().m_24950_(m_20185_() + bodyVector.f_82479_ * 6, m_20188_() + Math.sin(f_19797_ * .035 + m_19879_()) * .15, m_20189_() + bodyVector.f_82481_ * 6, 15, 15);
    }

    /**
     * Sets velocity directly instead of using the mob's walking inputs, which are zeroed first.
     */
    final class RepulsorControl extends MoveControl {
        RepulsorControl() { super(UltronConstruct.this); }
        @Override public void m_8126_() {
            if (StarroService.controlled(UltronConstruct.this) || DeadmanService.controlled(UltronConstruct.this)) {
                return;
            }
            m_21570_(0); m_21567_(0); m_21564_(0);
            // Without a pending MOVE_TO, or when not an active drone, velocity only decays by .72
            // per tick.
            if (kind() != DRONE || boot() > 0 || sleeping() || f_24981_ != Operation.MOVE_TO) {
                m_20256_(m_20184_().m_82490_(.72)); return;
            }
            // Switching to WAIT consumes the request, so the drone eases to a stop unless navigate
            // asks again.
            f_24981_ = Operation.WAIT;
            Vec3 to = new Vec3(f_24975_, f_24976_, f_24977_).m_82546_(m_20182_());
            // Step is min(cruise, .32 × distance): a target 1 block off gives .32, and far ones
            // give cruise. The next line blends 20% of the way from the current velocity.
            Vec3 movement = to.m_82556_() < .006 ? Vec3.f_82478_ : to.m_82541_().m_82490_(Math.min(cruise, to.m_82553_() * .32));
            movement = m_20184_().m_165921_(movement.m_82549_(separation), .2);
            // When blocked, try rising first, then sliding horizontally
            if (!m_9236_().m_45756_(UltronConstruct.this, m_20191_().m_82369_(movement))) {
                Vec3 rise = new Vec3(0, Math.max(.08, movement.f_82480_), 0), slide = new Vec3(movement.f_82479_, 0, movement.f_82481_);
                movement = m_9236_().m_45756_(UltronConstruct.this, m_20191_().m_82369_(rise)) ? rise
                        : m_9236_().m_45756_(UltronConstruct.this, m_20191_().m_82369_(slide)) ? slide : Vec3.f_82478_;
            }
            m_20256_(movement);
        }
    }
    /**
     * Removal runs once, on the server. A drone unloaded with its chunk is parked; a drone removed
     * for any other reason leaves the registry. Cores and shells leave it only when the reason's
     * m_146965_ check holds.
     */
    @Override public void m_142687_(Entity.RemovalReason reason) {
        if (!m_213877_() && !m_9236_().f_46443_) {
            UltronWorld world = UltronWorld.get(((ServerLevel)m_9236_()).m_7654_());
            if (kind() == DRONE && reason == Entity.RemovalReason.UNLOADED_TO_CHUNK) world.park(this);
            else if (kind() == DRONE || reason.m_146965_()) world.remove(m_20148_());
        }
        super.m_142687_(reason);
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerId() != null) tag.m_128362_("UltronOwner", ownerId());
        tag.m_128405_("UltronKind", kind()); tag.m_128405_("UltronBoot", boot());
        if (kind() == DRONE) {
            tag.m_128405_("UltronLife", life);
            // The shot wait is saved relative to the tick counter and clamped to 0..40, so it
            // survives the counter restarting.
            tag.m_128405_("UltronShotWait", (int)Math.max(0, Math.min(40, nextShot - f_19797_)));
        }
        tag.m_128379_("UltronPaid", paid);
    }
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("UltronOwner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("UltronOwner")));
        // Stored values are clamped, so bad data still gives a valid kind and a boot of at most
        // 80.
        f_19804_.m_135381_(KIND, Math.max(0, Math.min(2, tag.m_128451_("UltronKind"))));
        f_19804_.m_135381_(BOOT, Math.max(0, Math.min(80, tag.m_128451_("UltronBoot")))); paid = tag.m_128471_("UltronPaid");
        if (kind() == DRONE) {
            // A missing life tag means a full 6000 ticks.
            life = tag.m_128441_("UltronLife") ? Math.max(0, Math.min(6000, tag.m_128451_("UltronLife"))) : 6000;
            nextShot = f_19797_ + Math.max(0, Math.min(40, tag.m_128451_("UltronShotWait")));
        }
        // chassis(false) reapplies the kind's stats while keeping the health fraction that was
        // just loaded.
        m_20242_(true); chassis(false);
    }
}
