/*
 * A player-owned flying drone that follows its owner, guards a fixed point or stays passive, picks
 * targets on a timer and fires a beam whose target id and end offset are synced for clients.
 * configure binds owner, item and slot after spawning; escort, station, focus and cycle change
 * behaviour, and m_8107_ runs the server tick of scanning, validating, firing and moving. The slot
 * number staggers every timer and spreads drones around their orbits, so several drones neither
 * act on the same tick nor crowd one spot. The packed stack and integrity pass between item and
 * entity through configure and recover, and survive saves.
 */
package net.milator;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;
import net.minecraftforge.network.NetworkHooks;

public final class TSphereEntity extends FlyingMob implements OwnableEntity {
    /**
     * Values held in MODE; cycle steps through them in this order, and loading clamps any stored
     * value into 0 to 2.
     */
    public static final int ESCORT = 0;
    public static final int GUARD = 1;
    public static final int PASSIVE = 2;
    /**
     * HALF_SIZE is the vertical gap between the entity position and centre(), so movement targets
     * subtract it to put the centre on the desired point.
     */
    public static final float SIZE = 0.16F;
    public static final float HALF_SIZE = SIZE * 0.5F;

    static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135041_);
    static final EntityDataAccessor<Integer> MODE = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Ticks left to show the beam: fire sets 6 and each server tick lowers it by one.
     */
    static final EntityDataAccessor<Integer> FIRE = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Entity id of the last beam target, -1 when none; BEAM_X/Y/Z hold the hit point relative to
     * centre() for when that entity is gone.
     */
    static final EntityDataAccessor<Integer> BEAM_TARGET = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135028_);
    static final EntityDataAccessor<Float> BEAM_X = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> BEAM_Y = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135029_);
    static final EntityDataAccessor<Float> BEAM_Z = SynchedEntityData.m_135353_(
            TSphereEntity.class, EntityDataSerializers.f_135029_);

    /**
     * One-item copy of the stack the drone was deployed from, handed back by recover.
     */
    private ItemStack packed = ItemStack.f_41583_;
    /**
     * Guard point; while null, GUARD mode uses the owner's position as anchor instead.
     */
    private Vec3 station;
    /**
     * Preferred target and the tick up to which it is preferred and given the longer range;
     * neither is saved.
     */
    private UUID focus;
    private int focusUntil;
    /**
     * Per-drone index used to offset timers and orbit angles.
     */
    private int slot;
    /**
     * Tick counts, compared with f_19797_, before which no new scan, path update or shot happens.
     */
    private int nextScan;
    private int nextPath;
    private int nextShot;
    /**
     * Set just before removal so a second recover call cannot hand out another item.
     */
    private boolean recovered;

    public TSphereEntity(EntityType<? extends TSphereEntity> type, Level level) {
        super(type, level);
        f_21342_ = new FlyingMoveControl(this, 24, true);
        m_20242_(true);
        // m_20242_(true) and m_21530_() are repeated at the end of m_7378_, so a loaded drone ends
        // in the same state as a new one.
        m_21530_();
        f_21364_ = 0;
    }

    @Override protected PathNavigation m_6037_(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.m_26440_(false);
        nav.m_26443_(false);
        nav.m_7008_(false);
        return nav;
    }

    /**
     * Left empty; all behaviour runs from m_8107_.
     */
    @Override protected void m_8099_() { }

    /**
     * Defaults: no owner, ESCORT, beam off and no beam entity.
     */
    @Override protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(OWNER, Optional.empty());
        f_19804_.m_135372_(MODE, ESCORT);
        f_19804_.m_135372_(FIRE, 0);
        f_19804_.m_135372_(BEAM_TARGET, -1);
        f_19804_.m_135372_(BEAM_X, 0F);
        f_19804_.m_135372_(BEAM_Y, 0F);
        f_19804_.m_135372_(BEAM_Z, 0F);
    }

    @Override public UUID m_21805_() { return f_19804_.m_135370_(OWNER).orElse(null); }

    /**
     * Resolves the owner UUID to a ServerPlayer in this level; null when no owner is set or none
     * is found here, so callers must handle null.
     */
    public ServerPlayer owner() {
        return m_21805_() != null && m_9236_().m_46003_(m_21805_()) instanceof ServerPlayer p
                ? p : null;
    }

    @Override public LivingEntity m_269323_() { return owner(); }

    public int mode() { return f_19804_.m_135370_(MODE); }

    public int firing() { return f_19804_.m_135370_(FIRE); }

    public Vec3 centre() { return m_20182_().m_82520_(0, HALF_SIZE, 0); }

    /**
     * Ends at the box centre of the tracked entity while it is alive, else at centre plus the
     * stored offset; a centre of (10, 64.08, 5) with offset (3, 1, 0) gives (13, 65.08, 5).
     */
    public Vec3 beamEnd() {
        if (m_9236_().m_6815_(f_19804_.m_135370_(BEAM_TARGET)) instanceof LivingEntity living
                && living.m_6084_()) {
            return living.m_20191_().m_82399_();
        }
        return centre().m_82520_(f_19804_.m_135370_(BEAM_X), f_19804_.m_135370_(BEAM_Y),
                f_19804_.m_135370_(BEAM_Z));
    }

    /**
     * Copies the stack down to one and takes starting integrity from its Integrity tag, clamped to
     * 1..24, or 24 when absent or not finite; 30 becomes 24, 0 becomes 1.
     */
    void configure(ServerPlayer owner, ItemStack stack, int slot) {
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
        packed = stack.m_41777_();
        packed.m_41764_(1);
        this.slot = slot;
        float stored = packed.m_41782_() && packed.m_41783_().m_128441_("Integrity")
                ? packed.m_41783_().m_128457_("Integrity") : 24.0F;
        m_21153_(Float.isFinite(stored)
                ? Mth.m_14036_(stored, 1, 24.0F) : 24.0F);
        // Slot 3 scans first at tick 3 and first shoots at 8 + (21 mod 20) = 9, so drones deployed
        // together don't act together.
        nextScan = Math.floorMod(slot, 12);
        nextShot = 8 + Math.floorMod(slot * 7, 20);
    }

    /**
     * Clears focus, target and path so the drone returns to its orbit around the owner.
     */
    void escort() {
        f_19804_.m_135381_(MODE, ESCORT);
        focus = null;
        m_6710_(null);
        m_21573_().m_26573_();
        cue(false);
    }

    void station(Vec3 point) {
        station = point;
        f_19804_.m_135381_(MODE, GUARD);
        focus = null;
        m_6710_(null);
        m_21573_().m_26573_();
        cue(false);
    }

    /**
     * Prefers target for 240 ticks and delays the next scan by 10, so the target set here isn't
     * replaced at once.
     */
    void focus(LivingEntity target) {
        focus = target.m_20148_();
        focusUntil = f_19797_ + 240;
        f_19804_.m_135381_(MODE, ESCORT);
        m_6710_(target);
        nextScan = f_19797_ + 10;
        cue(false);
    }

    /**
     * ESCORT goes to GUARD around the current centre, GUARD to PASSIVE, and anything else back to
     * ESCORT.
     */
    void cycle() {
        if (mode() == ESCORT) station(centre());
        else if (mode() == GUARD) {
            f_19804_.m_135381_(MODE, PASSIVE);
            focus = null;
            m_6710_(null);
            m_21573_().m_26573_();
            cue(false);
        } else escort();
    }

    String modeName() {
        return switch (mode()) {
            case GUARD -> "Guard position";
            case PASSIVE -> "Passive escort";
            default -> "Escort and defend";
        };
    }

    /**
     * Runs only on a ServerLevel; a major cue uses 12 particles and its own sound, a minor one 4.
     */
    void cue(boolean major) {
        if (m_9236_() instanceof ServerLevel server) {
            server.m_8767_(ParticleTypes.f_175830_, m_20185_(),
                    m_20186_() + HALF_SIZE, m_20189_(), major ? 12 : 4,
                    0.045, 0.045, 0.045, 0.015);
            m_9236_().m_5594_(null, m_20183_(), major
                            ? SoundEvents.f_11739_ : SoundEvents.f_12211_.m_203334_(),
                    SoundSource.PLAYERS, 0.35F, major ? 1.7F : 1.35F);
        }
    }

    /**
     * Only the living, unremoved owner's drone yields an item; below 24 the current integrity goes
     * onto the item, at full the tag is removed and an emptied tag compound dropped.
     */
    boolean recover(ServerPlayer player) {
        if (recovered || m_213877_() || !m_6084_()
                || !player.m_20148_().equals(m_21805_())) {
            return false;
        }
        // Falls back to a fresh sphere when packed holds another item.
        ItemStack stack = packed.m_150930_(TSphereContent.SPHERE.get())
                ? packed.m_41777_() : new ItemStack(TSphereContent.SPHERE.get());
        stack.m_41764_(1);
        if (m_21223_() < 24.0F) {
            stack.m_41784_().m_128350_("Integrity", m_21223_());
        } else if (stack.m_41782_()) {
            stack.m_41783_().m_128473_("Integrity");
            if (stack.m_41783_().m_128456_()) stack.m_41751_(null);
        }
        // A full inventory leaves the drone in place and returns false.
        if (!player.m_150109_().m_36054_(stack)) return false;
        recovered = true;
        cue(false);
        m_146870_();
        return true;
    }

    /**
     * Only the owner, only when damaged, and only with Items.f_151052_ held; each use adds 6, and
     * the item is consumed unless m_7500_ holds.
     */
    boolean repair(ServerPlayer player, ItemStack held) {
        if (!player.m_20148_().equals(m_21805_()) || !m_6084_() || m_21223_() >= m_21233_()
                || !held.m_150930_(Items.f_151052_)) return false;
        m_5634_(6);
        if (!player.m_7500_()) held.m_41774_(1);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_12009_, SoundSource.PLAYERS,
                0.45F, 1.5F);
        cue(false);
        return true;
    }

    /**
     * Non-owners, the controller item and other held items pass; on the server the repair item
     * repairs, sneaking empty-handed recovers, and otherwise the mode cycles and is reported.
     */
    @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (!player.m_20148_().equals(m_21805_())) return InteractionResult.PASS;
        ItemStack held = player.m_21120_(hand);
        if (held.m_150930_(TSphereContent.CONTROLLER.get())) return InteractionResult.PASS;
        if (!held.m_41619_() && !held.m_150930_(Items.f_151052_)) return InteractionResult.PASS;
        if (player instanceof ServerPlayer server) {
            if (held.m_150930_(Items.f_151052_)) repair(server, held);
            else if (server.m_6144_()) {
                if (!recover(server)) TSphereService.tell(server,
                        "Make space in your inventory to recover this T-Sphere.");
            } else {
                cycle();
                TSphereService.tell(server, modeName() + ". Copper repairs; sneak-use empty-handed to recover.");
            }
        }
        // Both sides return the same result kind, with the client flag choosing the variant.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    @Override public boolean m_6573_(Player player) { return false; }

    @Override public boolean m_6094_() { return false; }

    @Override public void m_6043_() { }

    @Override public boolean m_6072_() { return false; }

    /**
     * Shares the owner's team while the owner is found, so team checks treat drone and owner
     * alike.
     */
    @Override public Team m_5647_() {
        ServerPlayer owner = owner();
        return owner == null ? super.m_5647_() : owner.m_5647_();
    }

    /**
     * Allied with the owner and with any ownable entity of the same owner, on top of the parent's
     * alliance rules.
     */
    @Override public boolean m_7307_(Entity other) {
        return m_21805_() != null
                && (m_21805_().equals(other.m_20148_())
                || other instanceof OwnableEntity pet && m_21805_().equals(pet.m_21805_()))
                || super.m_7307_(other);
    }

    /**
     * Targets only while the owner is here, alive and not m_5833_, and only non-allies that
     * TSphereService.eligible accepts.
     */
    @Override public boolean m_6779_(LivingEntity target) {
        ServerPlayer owner = owner();
        return owner != null && owner.m_6084_() && !owner.m_5833_()
                && !m_7307_(target) && TSphereService.eligible(owner, target);
    }

    /**
     * Ignores damage whose source entity is the owner, a ServerPlayer while f_8924_.m_129799_() is
     * false, or anything the owner may not target.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (source.m_7639_() instanceof LivingEntity attacker) {
            ServerPlayer owner = owner();
            if ((m_21805_() != null && m_21805_().equals(attacker.m_20148_()))
                    || (attacker instanceof ServerPlayer ally && !ally.f_8924_.m_129799_())
                    || (owner != null && !TSphereService.eligible(owner, attacker))) {
                return false;
            }
        }
        return super.m_6469_(source, amount);
    }

    @Override protected void m_6668_(DamageSource source) {
        // Drops happen only when that game rule is on.
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46135_)) {
            m_19983_(new ItemStack(Items.f_42749_, 3));
            m_19998_(Items.f_42451_);
        }
    }

    /**
     * Compares squared distance from anchor: a candidate 30 blocks away gives 900, over 576 for
     * the 24 range but within 1024 while it is the unexpired focus.
     */
    boolean valid(LivingEntity candidate, Vec3 anchor) {
        int range = candidate != null && focus != null && focus.equals(
                candidate.m_20148_()) && f_19797_ < focusUntil
                ? 32 : 24;
        return candidate != null && m_6779_(candidate)
                && candidate.m_20238_(anchor) <= range * range;
    }

    Vec3 home(ServerPlayer owner) {
        // 2.399963 rad is close to the golden angle, so slots spread evenly; slot 5 gets radius 2
        // + 1 * 0.17 = 2.17 and height 1.4 + 2 * 0.16 = 1.72, plus a small bob.
        double angle = slot * 2.399963D + f_19797_ * 0.012D;
        double radius = 2.0D + slot % 4 * 0.17D;
        return owner.m_20182_().m_82520_(Math.cos(angle) * radius,
                1.4D + slot % 3 * 0.16D + Math.sin(f_19797_ * 0.08D + slot) * 0.06D,
                Math.sin(angle) * radius);
    }

    boolean fire(ServerPlayer owner, LivingEntity target) {
        // Refuses for another owner, PASSIVE mode, or when DoomService.effect reports dampen or
        // emp on owner or drone.
        if (!owner.m_20148_().equals(m_21805_()) || mode() == PASSIVE
                || DoomService.effect(owner, "dampen", "emp")
                || DoomService.effect(this, "dampen", "emp")) {
            return false;
        }
        Vec3 anchor = mode() == GUARD && station != null ? station : owner.m_20182_();
        // Also needs a valid target from the anchor, within 24 blocks of the drone (576 = 24
        // squared), and a clear line per TSphereService.clear.
        if (!valid(target, anchor) || m_20280_(target) > 576.0D
                || !TSphereService.clear(owner, centre(), target.m_20191_().m_82399_())) {
            return false;
        }
        Vec3 impact = target.m_20191_().m_82399_();
        Vec3 local = impact.m_82546_(centre());
        // The offset is synced along with the id so beamEnd can still draw the beam after the hit
        // kills the target.
        f_19804_.m_135381_(BEAM_TARGET, target.m_19879_());
        f_19804_.m_135381_(BEAM_X, (float) local.f_82479_);
        f_19804_.m_135381_(BEAM_Y, (float) local.f_82480_);
        f_19804_.m_135381_(BEAM_Z, (float) local.f_82481_);
        f_19804_.m_135381_(FIRE, 6);
        // Players take 3, other targets 6, credited to the owner through the owner's damage
        // sources.
        float damage = target instanceof Player ? 3.0F
                : 6.0F;
        target.m_6469_(owner.m_269291_().m_269104_(this, owner), damage);
        m_9236_().m_5594_(null, m_20183_(), SoundEvents.f_144245_, SoundSource.PLAYERS,
                0.35F, 1.8F);
        return true;
    }

    @Override public void m_8107_() {
        super.m_8107_();
        // Everything below is server-only; clients draw from the synced values.
        if (m_9236_().f_46443_) return;
        if (firing() > 0) f_19804_.m_135381_(FIRE, firing() - 1);

        ServerPlayer owner = owner();
        // Without a usable owner, under dampen or emp, or while StarroService or DeadmanService
        // controls it, the drone drops path and target and keeps 65% of its speed per tick,
        // drifting to a halt.
        if (owner == null || !owner.m_6084_() || owner.m_5833_()
                || DoomService.effect(owner, "dampen", "emp")
                || DoomService.effect(this, "dampen", "emp")
                || StarroService.controlled(this) || DeadmanService.controlled(this)) {
            m_21573_().m_26573_();
            m_6710_(null);
            m_20256_(m_20184_().m_82490_(0.65D));
            return;
        }

        Vec3 anchor = mode() == GUARD && station != null ? station : owner.m_20182_();
        // PASSIVE never holds a target.
        if (mode() == PASSIVE) m_6710_(null);
        else if (f_19797_ >= nextScan) {
            // Rescans every 16 + slot mod 7 ticks; priority is unexpired focus, then
            // directAttacker, then recentAttacker, each only if its timestamp on the owner is
            // under 120 ticks old, then the nearest valid, visible Monster within 20 blocks.
            nextScan = f_19797_ + 16 + Math.floorMod(slot, 7);
            LivingEntity chosen = null;
            if (focus != null && f_19797_ < focusUntil) {
                if (((ServerLevel) m_9236_()).m_8791_(focus) instanceof LivingEntity t
                        && valid(t, anchor)) {
                    chosen = t;
                }
            } else {
                // An expired focus is dropped for good.
                focus = null;
            }
            LivingEntity directAttacker = owner.m_21188_();
            LivingEntity recentAttacker = owner.m_21214_();
            if (chosen == null && owner.f_19797_ - owner.m_21213_() < 120
                    && valid(directAttacker, anchor)) chosen = directAttacker;
            if (chosen == null && owner.f_19797_ - owner.m_21215_() < 120
                    && valid(recentAttacker, anchor)) chosen = recentAttacker;
            if (chosen == null) {
                chosen = m_9236_().m_6443_(Monster.class,
                                m_20191_().m_82400_(20.0D),
                                candidate -> valid(candidate, anchor) && m_142582_(candidate))
                        .stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null);
            }
            m_6710_(chosen);
        }

        LivingEntity target = m_5448_();
        // Re-checked every tick, not just on scans, so a target that leaves range or becomes
        // allied is dropped at once.
        if (!valid(target, anchor)) {
            m_6710_(null);
            target = null;
        }

        Vec3 desired;
        if (target != null) {
            m_21563_().m_24960_(target, 25, 25);
            // Circles 6 blocks around the target, 1.4 up with a 0.35 sway.
            double angle = slot * 2.39996D + f_19797_ * 0.016D;
            desired = target.m_20182_().m_82520_(Math.cos(angle) * 6.0D,
                    1.4D + Math.sin(angle * 1.7D) * 0.35D, Math.sin(angle) * 6.0D);
            if (f_19797_ >= nextShot) {
                if (fire(owner, target)) {
                    // After a hit waits 28 + (slot * 3 mod 7) ticks, 34 for slot 2; a refused shot
                    // retries after 6.
                    nextShot = f_19797_ + 28
                            + Math.floorMod(slot * 3, 7);
                } else {
                    nextShot = f_19797_ + 6;
                }
            }
        } else if (mode() == GUARD && station != null) {
            // Guard orbit is 1.3 blocks around the station with a slight bob.
            double angle = slot * 2.39996D + f_19797_ * 0.018D;
            desired = station.m_82520_(Math.cos(angle) * 1.3D,
                    Math.sin(f_19797_ * 0.06D + slot) * 0.1D, Math.sin(angle) * 1.3D);
        } else {
            desired = home(owner);
        }

        // Outside GUARD and over 40 blocks (1600 = 40 squared) from the owner, it jumps to the
        // desired point on the tick whose mod 20 matches slot mod 20, if TSphereService.fits
        // allows, clearing path and motion.
        if (mode() != GUARD && m_20280_(owner) > 1600.0D
                && f_19797_ % 20 == Math.floorMod(slot, 20)
                && TSphereService.fits(owner, desired)) {
            m_6021_(desired.f_82479_, desired.f_82480_ - HALF_SIZE, desired.f_82481_);
            m_21573_().m_26573_();
            m_20256_(Vec3.f_82478_);
        } else if (f_19797_ >= nextPath) {
            // Repaths every 6 + slot mod 4 ticks and stops once the centre is within 0.4 blocks
            // (0.16 squared) of the goal.
            nextPath = f_19797_ + 6 + Math.floorMod(slot, 4);
            if (centre().m_82557_(desired) > 0.16D) {
                m_21573_().m_26519_(desired.f_82479_, desired.f_82480_ - HALF_SIZE,
                        desired.f_82481_, 1.0D);
            } else m_21573_().m_26573_();
        }
    }

    /**
     * Station and item are written only when present; focus and timers are not stored.
     */
    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (m_21805_() != null) tag.m_128362_("T-Owner", m_21805_());
        tag.m_128405_("T-Mode", mode());
        tag.m_128405_("T-Slot", slot);
        if (station != null) {
            tag.m_128347_("T-X", station.f_82479_);
            tag.m_128347_("T-Y", station.f_82480_);
            tag.m_128347_("T-Z", station.f_82481_);
        }
        if (!packed.m_41619_()) tag.m_128365_("T-Item", packed.m_41739_(new CompoundTag()));
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        var speed = m_21051_(Attributes.f_22280_);
        // A stored flying speed of 0.55 is raised to 1.1; any other value is kept.
        if (speed != null && Math.abs(speed.m_22115_() - 0.55D) < 0.000001D) {
            speed.m_22100_(1.1D);
        }
        if (tag.m_128403_("T-Owner")) f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("T-Owner")));
        // Out-of-range modes clamp to 0..2, negative slots become 0, and a station is kept only
        // when its values give a finite result.
        f_19804_.m_135381_(MODE, Mth.m_14045_(tag.m_128451_("T-Mode"), ESCORT, PASSIVE));
        slot = Math.max(0, tag.m_128451_("T-Slot"));
        if (tag.m_128441_("T-X")) {
            Vec3 restored = new Vec3(tag.m_128459_("T-X"), tag.m_128459_("T-Y"),
                    tag.m_128459_("T-Z"));
            if (Double.isFinite(restored.m_82556_())) station = restored;
        }
        // A missing or non-sphere item becomes a fresh sphere, and the count is forced to one.
        packed = tag.m_128441_("T-Item")
                ? ItemStack.m_41712_(tag.m_128469_("T-Item"))
                : new ItemStack(TSphereContent.SPHERE.get());
        if (!packed.m_150930_(TSphereContent.SPHERE.get())) {
            packed = new ItemStack(TSphereContent.SPHERE.get());
        }
        packed.m_41764_(1);
        // Focus is cleared because its expiry tick is not saved.
        focus = null;
        m_20242_(true);
        m_21530_();
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet so clients can create this modded entity.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
