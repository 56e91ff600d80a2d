/*
 * An owned pathfinding mob that serves as a temporary double for a server player, with its owner
 * id, a melt counter and a pulse counter held in synced entity data. configure assigns the owner,
 * expiry, health and one trained attribute, then pulses so clients restart the emerging animation.
 * While MELT is 0, each server tick hands behavior to TwiceService.advance. Once dissolve sets
 * MELT, the counter climbs each tick and the entity calls m_146870_ at 12. Hits from the owner are
 * ignored, and other players can only hurt it when TwiceService.validTarget accepts them for the
 * owner.
 */
package net.milator;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class TwiceDouble extends PathfinderMob implements OwnableEntity {
  /**
   * Starts empty and is filled only by configure or by an "Owner" tag read in m_7378_.
   */
  private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(TwiceDouble.class, EntityDataSerializers.f_135041_);
  /**
   * Stays 0 while active; dissolve sets it to 1 and m_8119_ raises it by one per tick.
   */
  private static final EntityDataAccessor<Integer> MELT = SynchedEntityData.m_135353_(TwiceDouble.class, EntityDataSerializers.f_135028_);
  /**
   * The count itself has no meaning; each change is what m_7350_ reacts to by resetting
   * pulseStart.
   */
  private static final EntityDataAccessor<Integer> PULSE = SynchedEntityData.m_135353_(TwiceDouble.class, EntityDataSerializers.f_135028_);
  /**
   * Set by configure to TwiceService.now(player) plus the given offset, and reset to 0 on load.
   */
  long expires;
  long meltUntil;
  int formation;
  int nextMove;
  int nextAttack;
  /**
   * Tick count at the last PULSE change, the zero point for emerging.
   */
  int pulseStart;
  Vec3 steering;

  public TwiceDouble(EntityType<? extends TwiceDouble> type, Level level) {
    super(type, level);
    m_21553_(false);
    m_21530_();
    f_21364_ = 0;
    m_21573_().m_26529_(0.35F);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(OWNER, Optional.empty());
    f_19804_.m_135372_(MELT, 0);
    f_19804_.m_135372_(PULSE, 0);
  }

  public UUID ownerId() {
    // Null when no owner has been assigned.
    return f_19804_.m_135370_(OWNER).orElse(null);
  }

  @Override
  public UUID m_21805_() {
    return ownerId();
  }

  @Override
  public LivingEntity m_269323_() {
    return owner();
  }

  public ServerPlayer owner() {
    // Null when f_46443_ is set, when there is no owner id, or when that id does not resolve to a
    // ServerPlayer in this level.
    return !m_9236_().f_46443_ && ownerId() != null && m_9236_().m_46003_(ownerId()) instanceof ServerPlayer player ? player : null;
  }

  public int melt() {
    return f_19804_.m_135370_(MELT);
  }

  public float emerging(float partial) {
    // Example: 7 ticks after a pulse with partial 0 gives 7/14 = 0.5; values before the pulse
    // clamp to 0 and from 14 ticks on clamp to 1.
    return Math.max(0F, Math.min(1F, (f_19797_ - pulseStart + partial) / 14F));
  }

  void pulse() {
    // Incrementing guarantees the value differs on every call, so each pulse is seen as a change.
    f_19804_.m_135381_(PULSE, f_19804_.m_135370_(PULSE) + 1);
  }

  @Override
  public void m_7350_(EntityDataAccessor<?> key) {
    super.m_7350_(key);
    if (PULSE.equals(key)) {
      pulseStart = f_19797_;
    }
  }

  /**
   * The health value is written both to attribute f_22276_ and to current health, and pulse runs
   * last so the emerging fade starts from this moment.
   */
  void configure(ServerPlayer player, int formation, int until, float health) {
    f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_()));
    this.formation = formation;
    expires = TwiceService.now(player) + until;
    m_21051_(Attributes.f_22276_).m_22100_(health);
    // Gets 4 only when the owner is trained in "stability", otherwise 0.
    m_21051_(Attributes.f_22284_).m_22100_(TwiceService.trained(player, "stability") ? 4D : 0D);
    m_21153_(health);
    pulse();
  }

  @Override
  protected void m_8099_() {
    // FloatGoal is the only goal; other movement comes from TwiceService.advance.
    f_21345_.m_25352_(0, new FloatGoal(this));
  }

  @Override
  protected PathNavigation m_6037_(Level level) {
    // Path searches only run while the owner still has path budget left
    return new GroundPathNavigation(this, level) {
      @Override
      protected Path m_148222_(Set<BlockPos> positions, int target, boolean accessible, int regions, float distance) {
        ServerPlayer player = owner();
        return player != null && TwiceService.pathBudget(player)
            ? super.m_148222_(positions, target, accessible, regions, distance) : null;
      }
    };
  }

  @Override
  public boolean m_6779_(LivingEntity entity) {
    // Melting doubles accept no target; owner() may be null here.
    return melt() == 0 && TwiceService.validTarget(owner(), entity);
  }

  @Override
  public boolean m_7327_(Entity entity) {
    ServerPlayer player = owner();
    // Refuses without a live owner, during the attack cooldown, for non-living or rejected
    // targets, when m_20280_ exceeds 5, or when m_142582_ fails.
    if (player == null || f_19797_ < nextAttack || !(entity instanceof LivingEntity target)
        || !m_6779_(target) || m_20280_(target) > 5D || !m_142582_(target)) {
      return false;
    }
    // 18-tick cooldown between swings.
    nextAttack = f_19797_ + 18;
    m_6674_(InteractionHand.MAIN_HAND);
    // Players take 3, or 5 when the owner is trained in "combat"; other targets take 6, or 10 when
    // trained.
    float amount = target instanceof Player ? TwiceService.trained(player, "combat") ? 5F : 3F
        : TwiceService.trained(player, "combat") ? 10F : 6F;
    // The owner is carried in the damage source alongside this double.
    boolean hurt = target.m_6469_(new DamageSource(m_269291_().m_269333_(this).m_269150_(), this, player), amount);
    // A monster that had no target or was targeting the owner switches to this double after a
    // landed hit.
    if (hurt && target instanceof Monster monster && (monster.m_5448_() == null || monster.m_5448_() == player)) {
      monster.m_6710_(this);
    }
    return hurt;
  }

  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    // Only player-caused damage is filtered: the owner's hits fail, and other players need an
    // online owner plus validTarget approval; every other source reaches super.
    if (!m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player && ownerId() != null) {
      if (ownerId().equals(player.m_20148_()))
        return false;
      ServerPlayer owner = owner();
      if (owner == null || !TwiceService.validTarget(owner, player))
        return false;
    }
    return super.m_6469_(source, amount);
  }

  public void dissolve() {
    // Later calls return here, so the splash and state changes run once.
    if (melt() != 0) {
      return;
    }
    if (m_9236_() instanceof ServerLevel server) {
      // Twelve ticks ahead, matching the 12 steps of the MELT countdown.
      meltUntil = server.m_7654_().m_129783_().m_46467_() + 12;
    }
    f_19804_.m_135381_(MELT, 1);
    // Clears steering, target and navigation so the melting body stops acting.
    steering = null;
    m_6710_(null);
    m_21573_().m_26573_();
    m_21557_(true);
    m_20331_(true);
    TwiceService.splash(this);
  }

  @Override
  public void m_6667_(DamageSource source) {
    // Death is turned into the melt sequence.
    dissolve();
  }

  @Override
  protected void m_6668_(DamageSource source) {}

  @Override
  public boolean m_142391_() {
    return false;
  }

  @Override
  public void m_6043_() {}

  @Override
  public void m_7334_(Entity entity) {
    // The owner and doubles of the same owner are never pushed
    if (Objects.equals(ownerId(), entity.m_20148_())
        || entity instanceof TwiceDouble twin && Objects.equals(ownerId(), twin.ownerId())) {
      return;
    }
    super.m_7334_(entity);
  }

  @Override
  public boolean m_6783_(double distance) {
    // Compared against 4096, which is 64 squared.
    return distance < 64D * 64D;
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // Logic below runs only where f_46443_ is false.
    if (m_9236_().f_46443_) {
      return;
    }
    if (melt() > 0) {
      // Example: MELT goes 1, 2, ... and reaches 12 on the eleventh tick after dissolve, when
      // m_146870_ is called.
      f_19804_.m_135381_(MELT, melt() + 1);
      if (melt() >= 12) {
        m_146870_();
      }
      return;
    }
    TwiceService.advance(this);
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    // Written only when an owner exists, so ownerless doubles save no tag.
    if (ownerId() != null)
      tag.m_128362_("Owner", ownerId());
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    if (tag.m_128403_("Owner"))
      f_19804_.m_135381_(OWNER, Optional.of(tag.m_128342_("Owner")));
    // Loaded doubles get expires 0; formation and melt state are not restored.
    expires = 0L;
  }
}
