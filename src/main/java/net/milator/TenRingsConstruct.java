package net.milator;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;
import net.threetag.palladium.power.energybar.EnergyBar;

/**
 * A short-lived construct conjured by a Ten Rings wielder. Its {@code kind} picks the behaviour run on
 * the server in {@link #m_8119_ tick}; an unknown kind does nothing but burn life. Style, life, owner,
 * loadout mask and target point are synced to every client for the renderer. The server owns every
 * effect; the client only draws.
 */
public final class TenRingsConstruct extends Entity {
    /** Flies out to the target point, hitting what it passes, then returns to the caster. */
    public static final int VOLLEY = 0;
    /** Rides the caster, draining its energy bar, and turns incoming projectiles back. */
    public static final int GUARD = 1;
    /** Binds one target and drags it toward the caster; without a target it pulls the caster toward the point. */
    public static final int TETHER = 2;
    /**
     * Ordinal only, with no case in tick; a vault construct stands still and simply expires once
     * its life runs out.
     */
    public static final int VAULT = 3;
    /** A shock that pulses outward in a widening reach. */
    public static final int PULSE = 4;
    /** A single hit on everything in a cone in front of the caster. */
    public static final int STRIKE = 5;
    /** A field at the target point that pulls hostiles in, then collapses into one hard burst. */
    public static final int VORTEX = 6;

    /**
     * The order of these accessors fixes their synced ids, so client and server must register the
     * same set in the same order.
     */
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> MASK = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);
    /**
     * The target point is synced as three floats, so it loses precision against the double vector
     * passed to spawn.
     */
    private static final EntityDataAccessor<Float> X = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Y = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> Z = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135029_);
    /** The wielder's style at the moment of the cast; 1 means gold. */
    private static final EntityDataAccessor<Integer> STYLE = SynchedEntityData.m_135353_(TenRingsConstruct.class, EntityDataSerializers.f_135028_);

    /** Per-cast damage ledger for construct effects, so one pulse/sweep can't tag a target every tick. */
    private final Set<UUID> struck = new HashSet<>();

    /** The point this construct came from — the arc's anchor, so it flies even if its caster steps away. */
    private Vec3 origin = Vec3.f_82478_;

    /**
     * Both flags are set on every instance, including the client copies built from the spawn
     * packet.
     */
    public TenRingsConstruct(EntityType<? extends TenRingsConstruct> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    /**
     * Defaults keep a construct inert until spawn fills it in: owner and target -1 resolve to no
     * entity, and life 24 applies only if spawn is bypassed.
     */
    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(STYLE, 0);
        this.f_19804_.m_135372_(KIND, VOLLEY);
        this.f_19804_.m_135372_(LIFE, 24);
        this.f_19804_.m_135372_(OWNER, -1);
        this.f_19804_.m_135372_(MASK, 0);
        this.f_19804_.m_135372_(TARGET, -1);
        this.f_19804_.m_135372_(X, 0f);
        this.f_19804_.m_135372_(Y, 0f);
        this.f_19804_.m_135372_(Z, 0f);
    }

    /** Whether the construct was cast in gold (read by the renderer). */
    public boolean gold() {
        return this.f_19804_.m_135370_(STYLE) == 1;
    }

    public int kind() {
        return this.f_19804_.m_135370_(KIND);
    }

    public int life() {
        return this.f_19804_.m_135370_(LIFE);
    }

    public int ownerId() {
        return this.f_19804_.m_135370_(OWNER);
    }

    /** The owner's {@link TenRingsService#mask loadout} the construct was conjured with — the bit-count its variant scales by. */
    public int mask() {
        return this.f_19804_.m_135370_(MASK);
    }

    /** The caster, or {@code null} if they left the level. */
    public LivingEntity owner() {
        return this.m_9236_().m_6815_(ownerId()) instanceof LivingEntity le ? le : null;
    }

    /** The construct's target point — the centre of the live target when it is a living entity, else the stored point. */
    public Vec3 end() {
        // A target id of -1, or an id whose entity has left, falls through to the stored point.
        Entity e = this.m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET));
        if (e instanceof LivingEntity le) return le.m_20182_().m_82520_(0, le.m_20206_() * 0.5, 0);
        return new Vec3(this.f_19804_.m_135370_(X), this.f_19804_.m_135370_(Y), this.f_19804_.m_135370_(Z));
    }

    /**
     * Conjure a construct of {@code kind} at {@code owner}'s emitter and add it to the level.
     *
     * @return the spawned construct, or {@code null} if the level refused it
     */
    public static TenRingsConstruct spawn(ServerPlayer owner, int kind, Vec3 end, int life, LivingEntity target) {
        TenRingsConstruct c = new TenRingsConstruct(SidewaysMod.TEN_RINGS_CONSTRUCT.get(), owner.m_9236_());
        // Spawns 1.1 blocks above the caster's feet, the same emitter height every variant
        // re-anchors to each tick.
        c.m_146884_(owner.m_20182_().m_82520_(0, 1.1, 0));
        c.origin = c.m_20182_();
        c.f_19804_.m_135381_(STYLE, TenRingsService.style(owner)); // the wielder's state at the instant it forms
        c.f_19804_.m_135381_(KIND, kind);
        c.f_19804_.m_135381_(LIFE, life);
        c.f_19804_.m_135381_(OWNER, owner.m_19879_());
        c.f_19804_.m_135381_(MASK, TenRingsService.mask(owner)); // fixed at the cast; a changed loadout ends the construct
        // A vortex never follows an entity; its field stays on the stored point even when a target
        // was given.
        c.f_19804_.m_135381_(TARGET, target != null && kind != VORTEX ? target.m_19879_() : -1);
        c.f_19804_.m_135381_(X, (float) end.f_82479_);
        c.f_19804_.m_135381_(Y, (float) end.f_82480_);
        c.f_19804_.m_135381_(Z, (float) end.f_82481_);
        // A refused spawn returns null, so callers must check before touching the construct.
        return owner.m_284548_().m_7967_(c) ? c : null;
    }

    /** Hits each target touched along the segment once and pushes it along the path. */
    void strike(ServerPlayer owner, Vec3 from, Vec3 to) {
        // The box is the segment's bounds grown by 0.9, a coarse pre-filter; the exact test below
        // uses a 0.85 inflation.
        for (LivingEntity e : m_9236_().m_6443_(LivingEntity.class, new AABB(from, to).m_82400_(0.9), l -> TenRingsService.target(owner, l))) {
            // Caps one cast at 32 distinct victims, counted across every tick of this construct.
            if (struck.size() >= 32) return;
            if (struck.contains(e.m_20148_())) continue;
            // Counts a start already inside the target's box, which the segment clip alone would
            // miss.
            if (e.m_20191_().m_82400_(0.85).m_82390_(from) || e.m_20191_().m_82400_(0.85).m_82371_(from, to).isPresent()) {
                struck.add(e.m_20148_());
                // Damage scales with ring count, e.g. a mask with 3 bits set gives 12 + 3 × 1.6 =
                // 16.8.
                TenRingsService.hurt(owner, e, 12.0f + Integer.bitCount(mask()) * 1.6f);
                Vec3 push = to.m_82546_(from).m_82541_().m_82490_(0.8);
                e.m_5997_(push.f_82479_, 0.1, push.f_82481_);
                e.f_19864_ = true;
            }
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Clients only replay synced state; every effect and despawn happens on the server.
        if (m_9236_().f_46443_) return;
        LivingEntity raw = owner();
        // The construct only lives while its caster is ready, keeps the loadout it was cast with and
        // its life has not run out. Else it vanishes.
        if (!(raw instanceof ServerPlayer owner) || !TenRingsService.ready(owner)
                || TenRingsService.mask(owner) != mask() || f_19797_ >= life()) {
            m_146870_();
            return;
        }
        if (kind() == VOLLEY) {
            // A thrown construct flies its arc origin → target over the first half of its life, collides
            // anywhere along it — it can't end up through a wall — then returns to the caster.
            double t = f_19797_ / (double) life();
            Vec3 p;
            // The return leg aims at the caster's live position, so it follows a moving caster.
            if (t < 0.5) p = origin.m_165921_(end(), t * 2.0); else p = end().m_165921_(owner.m_20182_().m_82520_(0, 1.1, 0), (t - 0.5) * 2.0);
            if (t < 0.5) {
                // Clips from the current position rather than the origin, so each tick only tests
                // the step it is about to take.
                BlockHitResult hit = m_9236_().m_45547_(new ClipContext(m_20182_(), p, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                if (hit.m_6662_() != HitResult.Type.MISS) {
                    p = hit.m_82450_();
                    this.f_19804_.m_135381_(X, (float) p.f_82479_);
                    this.f_19804_.m_135381_(Y, (float) p.f_82480_);
                    this.f_19804_.m_135381_(Z, (float) p.f_82481_);
                    this.f_19804_.m_135381_(TARGET, -1);
                    // Jumping the age to half the life starts the return leg next tick; the hit
                    // point is stored as the new end so the return begins from the wall.
                    f_19797_ = life() / 2; // spend the outgoing half at the wall
                }
                // Strike runs only on the outgoing leg; the return never hurts anything.
                strike(owner, m_20182_(), p);
            }
            m_146884_(p);
            return;
        }
        m_146884_(owner.m_20182_().m_82520_(0, 1.1, 0)); // every other variant rides its caster
        switch (kind()) {
            case GUARD -> {
                // Drains the caster's energy bar while it stands and turns incoming projectiles back,
                // claiming them for the caster.
                EnergyBar bar = TenRingsService.bar(owner);
                // Energy gone → the guard dissolves
                if (bar == null || bar.get() <= 0) {
                    m_146870_();
                    break;
                }
                // One point every 7 ticks, about three per second at 20 ticks a second.
                if (f_19797_ % 7 == 0) bar.add(-1); // the standing drain
                for (Projectile shot : m_9236_().m_45976_(Projectile.class, m_20191_().m_82400_(2.7))) {
                    // Skips the caster's own shots and near-still ones, whose normalized direction
                    // would be unreliable.
                    if (shot.m_19749_() == owner || shot.m_20184_().m_82556_() < 0.002) continue;
                    Vec3 toward = shot.m_20182_().m_82546_(m_20182_()).m_82541_();
                    // Only shots heading inward, with a negative dot product against the outward
                    // direction, are reflected.
                    if (shot.m_20184_().m_82526_(toward) >= 0) continue;
                    // The reflected speed keeps the incoming speed but is capped at 2.0 blocks per
                    // tick.
                    shot.m_20256_(toward.m_82490_(Math.min(2.0, shot.m_20184_().m_82553_())));
                    shot.m_5602_(owner);
                    shot.f_19864_ = true;
                }
            }
            case TETHER -> {
                if (f_19797_ <= 4) break; // it snaps taut on the cast's front edge, then holds
                if (m_9236_().m_6815_(this.f_19804_.m_135370_(TARGET)) instanceof LivingEntity l) {
                    // The tether breaks when its target dies, stops being a target, leaves sight or gets too far
                    if (!l.m_6084_() || !TenRingsService.target(owner, l) || !owner.m_142582_(l) || owner.m_20270_(l) > 42.0f) {
                        m_146870_();
                        break;
                    }
                    // Tick 5 is the first that gets past the early-return guard, so this damage
                    // lands exactly once.
                    if (f_19797_ == 5) TenRingsService.hurt(owner, l, 12 + Integer.bitCount(mask())); // the snag, once
                    l.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1)); // held on the wire
                    // Haul the target toward the caster, stopping short of close range
                    Vec3 pull = owner.m_20182_().m_82546_(l.m_20182_());
                    if (pull.m_82553_() > 2.0) {
                        l.m_20256_(pull.m_82541_().m_82490_(0.8).m_82520_(0, 0.06, 0));
                        l.f_19864_ = true;
                    }
                } else {
                    // No living target: pull the caster toward the point, stopping just short of it
                    Vec3 mark = end().m_82546_(end().m_82546_(owner.m_146892_()).m_82541_().m_82490_(0.6));
                    if (!TenRingsService.clear(owner, owner.m_146892_(), mark)) {
                        m_146870_();
                        break;
                    }
                    Vec3 v = mark.m_82546_(owner.m_146892_());
                    // Once within 1.6 blocks of the mark the pull ends and the construct is
                    // discarded.
                    if (v.m_82553_() > 1.6) {
                        owner.m_20256_(v.m_82541_().m_82490_(1.25));
                        owner.f_19864_ = true;
                    } else m_146870_();
                }
            }
            case STRIKE -> {
                // Fires once, on tick 4, as a single swing.
                if (f_19797_ == 4) {
                    Vec3 look = owner.m_20154_();
                    // The 6.0 box is a pre-filter; 36.0 squared distance keeps only targets within
                    // 6 blocks.
                    for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(6.0), e -> TenRingsService.target(owner, e) && owner.m_20280_(e) <= 36.0 && owner.m_142582_(e))) {
                        // A dot product above 0.65 keeps targets within about 49 degrees of the
                        // look direction.
                        if (l.m_146892_().m_82546_(owner.m_146892_()).m_82541_().m_82526_(look) > 0.65) {
                            TenRingsService.hurt(owner, l, 14.0f + Integer.bitCount(mask()) * 1.6f);
                            l.m_5997_(look.f_82479_ * 1.25, 0.3, look.f_82481_ * 1.25);
                            l.f_19864_ = true;
                        }
                    }
                }
            }
            case VORTEX -> {
                Vec3 c = end();
                // 1764 is 42 squared, the same 42-block reach the tether uses.
                if (owner.m_146892_().m_82557_(c) > 1764.0) {
                    m_146870_(); // the caster is too far from the field
                    break;
                }
                if (f_19797_ < 20) { // the pull-in
                    for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, new AABB(c, c).m_82400_(5.0), e -> TenRingsService.target(owner, e) && e.m_20182_().m_82557_(c) <= 25.0 && owner.m_142582_(e))) {
                        Vec3 d = c.m_82546_(l.m_20182_());
                        // Inside 1 block the pull becomes a small lift, which avoids normalizing a
                        // near-zero vector.
                        l.m_20256_(d.m_82553_() > 1.0 ? d.m_82541_().m_82490_(0.35).m_82520_(0, 0.1, 0) : new Vec3(0, 0.1, 0));
                        l.f_19864_ = true;
                    }
                } else if (f_19797_ == 20) { // the collapse: ONE hard, immediate burst
                    for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, new AABB(c, c).m_82400_(5.0), e -> TenRingsService.target(owner, e) && e.m_20182_().m_82557_(c) <= 25.0 && owner.m_142582_(e))) {
                        // The burst has a flat 42 damage that does not scale with the mask, and it
                        // lands only on tick 20.
                        TenRingsService.hurt(owner, l, 42.0f);
                        Vec3 out = l.m_20182_().m_82546_(c).m_82541_();
                        l.m_5997_(out.f_82479_ * 1.5, 0.5, out.f_82481_ * 1.5);
                        l.f_19864_ = true;
                    }
                    m_9236_().m_5594_(null, BlockPos.m_274446_(c), SoundEvents.f_11913_, SoundSource.PLAYERS, 0.9f, 0.7f);
                }
            }
            case PULSE -> {
                // Ticks 0 to 9 are a wind-up with no effect.
                if (f_19797_ < 10) break;
                // The reach grows 0.65 per tick from tick 10 (0.65) and caps at 10 blocks from
                // tick 25.
                double radius = Math.min(10.0, (f_19797_ - 9) * 0.65);
                for (LivingEntity l : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(radius), e -> TenRingsService.target(owner, e) && owner.m_20270_(e) <= radius && owner.m_142582_(e))) {
                    if (struck.size() >= 48) break;
                    // The set keeps each entity to one hit per pulse however long it stays in
                    // reach.
                    if (struck.add(l.m_20148_())) {
                        TenRingsService.hurt(owner, l, 36.0f);
                        Vec3 push = l.m_20182_().m_82546_(owner.m_20182_()).m_82541_().m_82490_(1.65);
                        l.m_5997_(push.f_82479_, 0.45, push.f_82481_);
                        l.f_19864_ = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean m_6783_(double distance) {
        // The argument is a squared distance, so the construct renders out to 80 blocks.
        return distance < 6400.0;
    }

    @Override
    public boolean m_142391_() {
        // Never saved with the chunk; the empty read and write below match this.
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's spawn packet is needed for a modded entity type to appear on clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
