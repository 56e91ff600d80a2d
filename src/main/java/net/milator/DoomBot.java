/*
 * A guard mob owned by one player, whose owner UUID and its FIRE and BOOT countdowns live in
 * synced entity data, while the life, shot and path timers are server-side fields. m_8107_ drives
 * it. It first counts FIRE and BOOT down. It discards the bot if the owner is gone, is in another
 * level, fails DoomService.has or runs out its life. After that, on every tenth f_19797_ value it
 * picks a target, then it shoots at and circles that target, holds its anchor under order 1, or
 * follows the owner. configure must run after spawning to set the owner, name and anchor.
 */
package net.milator;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public final class DoomBot extends PathfinderMob implements OwnableEntity {
  /**
   * Resolved through owner() on each use, so a bot whose owner cannot be found acts as ownerless.
   */
  static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData.m_135353_(DoomBot.class, EntityDataSerializers.f_135041_);
  /**
   * Counts down by one per m_8107_ call; a successful shot resets it to 10.
   */
  static final EntityDataAccessor<Integer> FIRE = SynchedEntityData.m_135353_(DoomBot.class, EntityDataSerializers.f_135028_);
  static final EntityDataAccessor<Integer> BOOT = SynchedEntityData.m_135353_(DoomBot.class, EntityDataSerializers.f_135028_);
  /**
   * life starts at 2400 and falls by one per call only after the boot phase and every owner check
   * have passed. nextShot and nextPath hold the f_19797_ values before which no new shot or path
   * is issued.
   */
  int life = 2400, nextShot, nextPath;
  /**
   * hold is the anchor used under order 1. lostSight counts consecutive calls without m_142582_
   * sight of the target, and a value above 40 forces a new target search.
   */
  Vec3 hold; int lostSight;
  public DoomBot(EntityType<? extends DoomBot> type, Level level) { super(type, level); m_21553_(false); f_21364_ = 0; }
  @Override protected void m_8099_() {}
  /**
   * BOOT starts at 24, so for the first 24 calls the bot only stops its navigation and does
   * nothing else.
   */
  @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(OWNER, Optional.empty()); f_19804_.m_135372_(FIRE, 0); f_19804_.m_135372_(BOOT, 24); }
  public UUID m_21805_() { return f_19804_.m_135370_(OWNER).orElse(null); }
  /**
   * Yields null unless the UUID resolves through m_46003_ to a ServerPlayer, and every caller
   * treats null as having no owner.
   */
  public ServerPlayer owner() { return m_21805_() != null && m_9236_().m_46003_(m_21805_()) instanceof ServerPlayer p ? p : null; }
  public LivingEntity m_269323_() { return owner(); }
  public int firing() { return f_19804_.m_135370_(FIRE); }
  public int boot() { return f_19804_.m_135370_(BOOT); }
  /**
   * hold is set to the spawn position so that order 1 has an anchor from the first call.
   */
  void configure(ServerPlayer player) { f_19804_.m_135381_(OWNER, Optional.of(player.m_20148_())); m_6593_(Component.m_237113_("Doombot")); hold = m_20182_(); m_21530_(); }
  @Override public boolean m_142391_() { return false; } @Override public boolean m_6072_() { return false; } public void m_6043_() {} protected void m_6668_(DamageSource source) {}
  @Override public Team m_5647_() { ServerPlayer player = owner(); return player == null ? super.m_5647_() : player.m_5647_(); }
  /**
   * Allied with the owner, with any OwnableEntity that reports the same owner UUID, or with
   * whatever super accepts.
   */
  @Override public boolean m_7307_(Entity entity) { return m_21805_() != null && (m_21805_().equals(entity.m_20148_()) || entity instanceof OwnableEntity ownable && m_21805_().equals(ownable.m_21805_())) || super.m_7307_(entity); }
  /**
   * A target is allowed only while an owner exists, DoomService.tech holds for the owner, the
   * target is not allied, and DoomService.eligible accepts it for the owner.
   */
  public boolean m_6779_(LivingEntity target) { ServerPlayer player = owner(); return player != null && DoomService.tech(player) && !m_7307_(target) && DoomService.eligible(player, target); }
  /**
   * Damage from a living source that DoomService.eligible rejects for the owner is refused without
   * reaching super. Non-living sources and ownerless bots take the normal path.
   */
  @Override public boolean m_6469_(DamageSource source, float amount) { ServerPlayer player = owner(); if (player != null && source.m_7639_() instanceof LivingEntity entity && !DoomService.eligible(player, entity)) return false; return super.m_6469_(source, amount); }
  @Override protected InteractionResult m_6071_(Player player, InteractionHand hand) {
    if (player instanceof ServerPlayer sp && sp.m_20148_().equals(m_21805_())) {
      // Only the owner gets a response. Sneak-use sends effect kind 8 from the bot's position to
      // one block above it for 24 ticks, then discards the bot. Any other player gets PASS.
      if (player.m_6144_()) { DoomNetwork.effect(sp, 8, m_20182_(), m_20182_().m_82520_(0, 1, 0), 24); m_146870_(); }
      else ShowtimePower.tell(sp, "Your will, Doom. Sneak-use to dismiss. Use Orders to command your guard; Decoy exchanges places.");
      return InteractionResult.SUCCESS;
    }
    return InteractionResult.PASS;
  }
  /**
   * 784 is 28², so targets must stay within that bound of the given anchor, not of the bot.
   */
  boolean valid(LivingEntity e, Vec3 hold) { return e != null && m_6779_(e) && e.m_20238_(hold) < 784; }
  @Override public void m_8107_() {
    // Only when m_9236_().f_46443_ is false do the countdowns, timers and targeting below run.
    super.m_8107_(); if (m_9236_().f_46443_) return;
    if (firing() > 0) f_19804_.m_135381_(FIRE, firing() - 1);
    // Returning here also keeps life from falling during boot.
    if (boot() > 0) { f_19804_.m_135381_(BOOT, boot() - 1); m_21573_().m_26573_(); return; }
    // Short-circuit order means --life only runs once every owner check has passed.
    ServerPlayer player = owner(); if (player == null || !player.m_6084_() || player.m_9236_() != m_9236_() || !DoomService.has(player) || --life <= 0) { m_146870_(); return; }
    // While either service reports control of this bot, all of its own movement and targeting are
    // skipped.
    if (StarroService.controlled(this) || DeadmanService.controlled(this)) return;
    if (!DoomService.ready(player) || !DoomService.tech(player)) { m_21573_().m_26573_(); m_6710_(null); return; }
    // For any order other than 1, hold tracks the current position. A switch to order 1 therefore
    // anchors the bot where it stood at that moment.
    int order = DoomService.data(player).m_128451_("order"); if (order != 1 || hold == null) hold = m_20182_();
    // Under order 1 every range check is measured from the anchor, and otherwise from the owner.
    Vec3 safe = order == 1 ? hold : player.m_20182_();
    // Priority is the owner's marked entity, then the owner's attacker if player.f_19797_ -
    // player.m_21213_() is under 120, then the current target while it stays valid and lostSight
    // is at most 40, and finally the nearest visible valid Monster in the bounding box grown by
    // 24.
    if (f_19797_ % 10 == 0) {
      LivingEntity marked = DoomService.marked(player), attacker = player.m_21188_();
      if (valid(marked, safe)) m_6710_(marked);
      else if (player.f_19797_ - player.m_21213_() < 120 && valid(attacker, safe)) m_6710_(attacker);
      else if (!valid(m_5448_(), safe) || lostSight > 40) m_6710_(m_9236_().m_6443_(Monster.class, m_20191_().m_82400_(24), m -> valid(m, safe) && m_142582_(m)).stream().min(Comparator.comparingDouble(this::m_20280_)).orElse(null));
    }
    // Checked on every call because a target can leave range between the ten-call scans.
    LivingEntity target = m_5448_(); if (target != null && !valid(target, safe)) { m_6710_(null); target = null; }
    if (target != null) {
      m_21563_().m_24960_(target, 30, 30); if (m_142582_(target)) lostSight = 0; else lostSight++;
      // Needs 576 (24²) and sight. A successful botShot delays the next one by 34 + floorMod(id,
      // 4); for example id 7 waits 37. A failed shot retries after 5.
      if (f_19797_ >= nextShot && m_20280_(target) < 576 && m_142582_(target)) if (DoomService.botShot(player, this, target)) { f_19804_.m_135381_(FIRE, 10); nextShot = f_19797_ + 34 + Math.floorMod(m_19879_(), 4); } else nextShot = f_19797_ + 5;
      if (f_19797_ >= nextPath) {
        // The angle points from the target to the bot, offset by +0.3 or -0.3 radians depending on
        // whether the id is even or odd, so paired bots flank from both sides.
        double angle = Math.atan2(m_20189_() - target.m_20189_(), m_20185_() - target.m_20185_()) + (m_19879_() % 2 == 0 ? 0.3 : -0.3);
        // Closer than 25 (5²), the bot steps 3 straight away from the target. Otherwise it heads
        // for a point 7 from the target at that angle, and it re-paths every 12 calls.
        Vec3 destination = m_20280_(target) < 25 ? m_20182_().m_82549_(m_20182_().m_82546_(target.m_20182_()).m_82541_().m_82490_(3)) : target.m_20182_().m_82520_(Math.cos(angle) * 7, 0, Math.sin(angle) * 7);
        m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.1); nextPath = f_19797_ + 12;
      }
    } else if (order == 1) { if (m_20238_(safe) > 4) m_21573_().m_26519_(safe.f_82479_, safe.f_82480_, safe.f_82481_, 1); }
    else {
      // Beyond 1225 (35²), with m_20096_ true for the owner and on every 20th call, the bot asks
      // DoomService.landing for a spot 3 from the owner, picked by the sine and cosine of its id.
      // It teleports only when that spot is non-null. Otherwise, every 14 calls, it walks to a
      // point 2.8 from the owner at angle id × 2.39996, stopping once within √3 of that point.
      if (m_20280_(player) > 1225 && player.m_20096_() && f_19797_ % 20 == 0) { Vec3 s = DoomService.landing(player, player.m_20182_().m_82520_(Math.sin(m_19879_()) * 3, 0, Math.cos(m_19879_()) * 3), m_20191_()); if (s != null) { m_6021_(s.f_82479_, s.f_82480_, s.f_82481_); m_21573_().m_26573_(); } }
      else if (f_19797_ >= nextPath) { double angle = m_19879_() * 2.39996; Vec3 destination = player.m_20182_().m_82520_(Math.cos(angle) * 2.8, 0, Math.sin(angle) * 2.8); if (m_20238_(destination) > 3) m_21573_().m_26519_(destination.f_82479_, destination.f_82480_, destination.f_82481_, 1.15); else m_21573_().m_26573_(); nextPath = f_19797_ + 14; }
      m_21563_().m_24960_(player, 12, 12);
    }
  }
  /**
   * Adds nothing to the tag, since a loaded bot is discarded anyway.
   */
  @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); }
  // Bots are not kept across reloads.
  @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); m_146870_(); }
}
