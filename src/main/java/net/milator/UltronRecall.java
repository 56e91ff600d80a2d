/*
 * Brings a player's sentry constructs, registry nodes of kind 1, back beside them. recall checks
 * readiness, training and a stored cooldown, then resolves each node to a loaded construct or a
 * parked snapshot. Invalid ones are removed, controlled or riding ones wait, and the rest get a
 * free landing spot from arrival and are either moved within the level or rebuilt in the player's
 * level. retireSentries drops every sentry node and discards its loaded entity.
 */
package net.milator;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class UltronRecall {
  /**
   * Tries 3 radii by 3 heights by 8 angles, 72 spots, returning the first that fits or null.
   */
  static Vec3 arrival(ServerPlayer player, UltronConstruct drone, int slot) {
    ServerLevel level = player.m_284548_();
    for (double radius : new double[]{2.5D, 3.75D, 5.0D}) for (double height : new double[]{0.5D, 1.75D, 0.0D})
      for (int i = 0; i < 8; i++) {
        // Steps of 45 degrees start at slot plus the player's m_146908_; for example slot 2, i 0
        // gives 90 degrees past it.
        double angle = (slot + i) * Math.PI / 4.0D + Math.toRadians(player.m_146908_());
        Vec3 candidate = player.m_20182_().m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
        // The drone's current box shifted so its position sits on the candidate.
        AABB box = drone.m_20191_().m_82383_(candidate.m_82546_(drone.m_20182_()));
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_() || !level.m_6857_().m_61935_(box)) continue;
        if (!level.m_46832_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) continue;
        // m_45756_ must pass, m_46855_ must fail, and no other living entity may overlap the box.
        if (!level.m_45756_(drone, box) || level.m_46855_(box) || !level.m_6443_(
            LivingEntity.class, box, entity -> entity != drone).isEmpty()) continue;
        return candidate;
      }
    return null;
  }

  static UltronConstruct loaded(ServerPlayer player, UUID id) {
    // The sentries map counts only when its entry is not m_213877_; otherwise every server level
    // is searched by UUID.
    UltronConstruct drone = UltronWorld.get(player.f_8924_).sentries.get(id);
    if (drone != null && !drone.m_213877_()) return drone;
    for (ServerLevel level : player.f_8924_.m_129785_()) if (level.m_8791_(id) instanceof UltronConstruct found) return found;
    return null;
  }

  static void settle(UltronConstruct drone) {
    // Clears motion, goals and the SLEEP and FIRE data so a construct arrives idle.
    drone.idle();
    drone.flightGoal = null;
    drone.separation = Vec3.f_82478_;
    drone.lostSight = 0;
    drone.m_20256_(Vec3.f_82478_);
    drone.m_20242_(true);
    drone.f_19789_ = 0.0F;
    drone.m_20088_().m_135381_(UltronConstruct.SLEEP, false);
    drone.m_20088_().m_135381_(UltronConstruct.FIRE, 0);
  }

  public static int recall(ServerPlayer player) {
    if (!UltronService.ready(player) || UltronService.temporary(player)
        || !UltronService.trained(player, "fabricate")) return 0;
    var data = UltronService.data(player);
    long now = UltronService.now(player);
    // cd_recall holds the time before which recall is refused.
    if (data.m_128454_("cd_recall") > now) return 0;

    var world = UltronWorld.get(player.f_8924_);
    // Expiring first keeps spent sentries out of the loop.
    world.expireSentries(now);
    int recalled = 0;
    int waiting = 0;
    // Iterates a copy because remove and record may change the owned collection.
    for (var node : java.util.List.copyOf(world.owned(player.m_20148_()))) {
      if (node.kind() != 1) continue;
      UltronConstruct live = loaded(player, node.id());
      UltronWorld.Parked parked = world.parked.get(node.id());
      // A node with neither a loaded entity nor a parked record is dropped from the registry.
      if (live == null && parked == null) { world.remove(node.id()); continue; }
      UltronConstruct drone = live;
      if (drone == null) {
        drone = UltronContent.CONSTRUCT.get().m_20615_(player.m_9236_());
        if (drone == null) { waiting++; continue; }
        drone.m_20258_(parked.snapshot().m_6426_());
        // Life is capped by remaining parked time; for example until 1000 and now 940 allow at
        // most 60.
        drone.life = (int) Math.min(drone.life, parked.until() - now);
      }
      // Dead, expired, non-sentry or foreign constructs are discarded or unregistered, not
      // counted.
      if (!drone.m_6084_() || drone.life <= 0 || drone.kind() != 1
          || !player.m_20148_().equals(drone.ownerId())) {
        // Dead, expired or foreign sentries are cleaned up instead of recalled
        if (live != null) live.m_146870_();
        else world.remove(node.id());
        continue;
      }
      // Controlled or riding constructs are counted as waiting and left in place.
      if (StarroService.controlled(drone) || DeadmanService.controlled(drone)
          || drone.m_20159_() || drone.m_20160_()) { waiting++; continue; }
      // recalled serves as the slot, so each further sentry starts its search 45 degrees further
      // round.
      Vec3 landing = arrival(player, drone, recalled);
      if (landing == null) { waiting++; continue; }
      if (live != null && live.m_9236_() == player.m_9236_()) {
        settle(live);
        live.m_6021_(landing.f_82479_, landing.f_82480_, landing.f_82481_);
        world.record(live, live.paid);
      } else {
        // A parked construct reuses the rebuilt entity; a loaded one in another level is copied
        // from its saved tag.
        UltronConstruct moved = live == null ? drone : UltronContent.CONSTRUCT.get().m_20615_(player.m_9236_());
        if (moved == null) { waiting++; continue; }
        if (live != null) moved.m_20258_(live.m_20240_(new CompoundTag()));
        moved.m_7678_(landing.f_82479_, landing.f_82480_, landing.f_82481_, player.m_146908_(), 0.0F);
        settle(moved);
        if (!player.m_284548_().m_7967_(moved)) { waiting++; continue; }
        // The old entity goes only after the copy is added, so a failed add keeps the sentry where
        // it was.
        if (live != null) live.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
        world.record(moved, moved.paid);
      }
      recalled++;
      // Kind 0 from the landing to 1.5 above, for 24 ticks, within the decoder's limits.
      UltronNetwork.effect(player, 0, landing, landing.m_82520_(0, 1.5D, 0), 24);
    }
    if (recalled > 0) {
      // Cooldown and directive reset happen only when at least one sentry arrived.
      data.m_128405_("directive", 0); data.m_128356_("cd_recall", now + 40); UltronService.sound(player, SoundEvents.f_11739_, 1.35F);
    }
    ShowtimePower.tell(player, recalled > 0
        ? "Legion recalled: " + recalled + " sentries. Escort online." + (waiting > 0 ? " " + waiting + " waiting; clear space or release their controller." : "")
        : waiting > 0 ? "Sentries cannot return here. Clear space nearby or release their controller." : "No surviving sentries to recall.");
    // 0 also on the early exits above.
    return recalled;
  }

  static void retireSentries(ServerPlayer player) {
    UltronWorld world = UltronWorld.get(player.f_8924_);
    for (var node : java.util.List.copyOf(world.owned(player.m_20148_())))
      if (node.kind() == 1) {
        // The node is removed even when no entity is loaded.
        UltronConstruct live = loaded(player, node.id()); world.remove(node.id());
        if (live != null) live.m_146870_();
      }
  }
}
