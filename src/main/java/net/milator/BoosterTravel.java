/*
 * Moves players between three fixed era dimensions and a per-player archive of charted dimensions,
 * keeping its state in the compound from BoosterService.data: "routes", "trip", "calibrated" and
 * "travel_cd". chart and chartQuiet write routes, and open sends the menu state. travel checks a
 * command, finds a landing with nearby and safe, spends charge and a cell, then calls move.
 * Leaving an ordinary dimension saves the trip that returnHome later reads, with world spawn as
 * the fallback, and the stream hub is built once per level, tracked by HubRecord.
 */
package net.milator;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public final class BoosterTravel {
  public static final ResourceKey<Level> STREAM = key("sbs:time_stream");
  public static final ResourceKey<Level> PAST = key("sbs:verdant_past");
  public static final ResourceKey<Level> FUTURE = key("sbs:fallen_future");

  static ResourceKey<Level> key(String id) {
    return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(id));
  }

  /**
   * Compares by reference against the three constants, so any other key, including charted routes,
   * counts as outside the eras.
   */
  public static boolean era(ResourceKey<Level> dimension) {
    return dimension == STREAM || dimension == PAST || dimension == FUTURE;
  }

  /**
   * Records where the player stands: the dimension id as a string, the coordinates as doubles and
   * the rotation as floats. The same shape is used for route entries and for the "trip" return
   * point.
   */
  static CompoundTag location(ServerPlayer player) {
    var tag = new CompoundTag();
    tag.m_128359_("dimension", player.m_9236_().m_46472_().m_135782_().toString());
    tag.m_128347_("x", player.m_20185_());
    tag.m_128347_("y", player.m_20186_());
    tag.m_128347_("z", player.m_20189_());
    tag.m_128350_("yaw", player.m_146908_());
    tag.m_128350_("pitch", player.m_146909_());
    return tag;
  }

  static Vec3 position(CompoundTag tag) {
    return new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"));
  }

  /**
   * Decides whether the player could stand at target. It checks bounds, the world border and chunk
   * loading first, then moves a copy of the player's box there. It requires no collision, no
   * liquid, and a ground block under the feet that passes the block-state check and is not the one
   * excluded block.
   */
  static boolean safe(ServerLevel level, ServerPlayer player, Vec3 target) {
    // Summing the components catches a NaN or infinity in any of them with one test. The y limits
    // keep target at least one block above the lower build limit and two below the upper one: with
    // limits -64 and 320, y must lie in [-63, 318).
    if (!Double.isFinite(target.f_82479_ + target.f_82480_ + target.f_82481_)
        || target.f_82480_ < level.m_141937_() + 1
        || target.f_82480_ >= level.m_151558_() - 2) {
      return false;
    }
    var feet = BlockPos.m_274446_(target);
    if (!level.m_6857_().m_61937_(feet) || !level.m_46805_(feet)) {
      return false;
    }
    var box = player.m_20191_().m_82383_(target.m_82546_(player.m_20182_()));
    return level.m_45756_(player, box)
        && !level.m_46855_(box)
        && level.m_8055_(feet.m_7495_()).m_60804_(level, feet.m_7495_())
        && !level.m_8055_(feet.m_7495_()).m_60713_(Blocks.f_50450_);
  }

  /**
   * Returns the first accepted, block-centred point near requested, or null. Columns are tried in
   * square rings of distance 0 to 6, so at most 169 columns, each with up to 13 heights; unloaded
   * columns are skipped.
   */
  static Vec3 nearby(ServerLevel level, ServerPlayer player, Vec3 requested,
      boolean seekSurface) {
    var base = BlockPos.m_274446_(requested);
    // Loads the base chunk so at least the requested column can pass the loaded check; farther
    // columns that fall in other, unloaded chunks are skipped.
    level.m_46865_(base);
    // Search rings of growing distance around the requested column.
    for (int distance = 0; distance <= 6; distance++) {
      for (int x = -distance; x <= distance; x++) {
        for (int z = -distance; z <= distance; z++) {
          // Keeps only the ring edge, because inner cells were already tried at smaller distances;
          // distance 2 yields 25 - 9 = 16 cells.
          if (Math.max(Math.abs(x), Math.abs(z)) != distance) {
            continue;
          }
          var candidate = base.m_7918_(x, 0, z);
          if (!level.m_46805_(candidate)) {
            continue;
          }
          // With seekSurface, each column starts from its own heightmap top, ignoring leaves;
          // otherwise every column reuses the requested y.
          int startY = seekSurface
              ? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                  candidate.m_123341_(), candidate.m_123343_())
              : base.m_123342_();
          for (int y : new int[] { 0, 1, -1, 2, -2, 3, -3, 4, -4, 6, -6, 8, -8 }) {
            var target = new Vec3(candidate.m_123341_() + .5, startY + y, candidate.m_123343_() + .5);
            if (safe(level, player, target)) {
              return target;
            }
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds the closest TimeSphere within 6 blocks of the player's box that is not removed, allows
   * this player and is in line of sight; returns null if there is none.
   */
  static TimeSphere nearbySphere(ServerPlayer player) {
    return player.m_9236_().m_6443_(TimeSphere.class,
        player.m_20191_().m_82400_(6), sphere -> !sphere.m_213877_()
            && sphere.allowed(player) && player.m_142582_(sphere))
        .stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
  }

  /**
   * Saves the current spot as this dimension's route, overwriting any older entry. Era and pocket
   * dimensions are refused, and the player must be on the ground at a spot that passes safe. At 16
   * entries, only an id that is already charted may be rewritten.
   */
  public static boolean chart(ServerPlayer player) {
    if (era(player.m_9236_().m_46472_()) || player.m_9236_().m_46472_() == CompressService.POCKET) {
      BoosterService.say(player, "This is a temporal destination, not a stable dimensional anchor.");
      return false;
    }
    if (!player.m_20096_() || !safe(player.m_284548_(), player, player.m_20182_())) {
      BoosterService.say(player, "Stand on safe, solid ground to chart this reality.");
      return false;
    }
    var data = BoosterService.data(player);
    var routes = data.m_128469_("routes");
    var id = player.m_9236_().m_46472_().m_135782_().toString();
    if (routes.m_128440_() >= 16 && !routes.m_128441_(id)) {
      BoosterService.say(player, "The archive holds sixteen realities. Rechart an existing one instead.");
      return false;
    }
    routes.m_128365_(id, location(player));
    // Puts the compound back because the getter hands out a new empty compound when "routes" is
    // absent.
    data.m_128365_("routes", routes);
    BoosterService.say(player, "Reality charted: " + id
        + ". Multiversal calibration is still required for the return jump.");
    return true;
  }

  /**
   * Sends the menu state only when the sphere allows the player and is within 6 blocks (squared
   * distance 36); charge is 0 if the player has no bar.
   */
  public static void open(ServerPlayer player, TimeSphere sphere) {
    if (!sphere.allowed(player) || player.m_20280_(sphere) > 36) {
      return;
    }
    var tag = new CompoundTag();
    var data = BoosterService.data(player);
    tag.m_128379_("past", BoosterService.trained(player, "past"));
    tag.m_128379_("future", BoosterService.trained(player, "future"));
    tag.m_128379_("multiverse", BoosterService.trained(player, "multiverse"));
    tag.m_128379_("calibrated", data.m_128471_("calibrated"));
    tag.m_128379_("inside", era(player.m_9236_().m_46472_()));
    tag.m_128379_("stream", player.m_9236_().m_46472_() == STREAM);
    tag.m_128405_("charge", BoosterService.bar(player) == null ? 0 : BoosterService.bar(player).get());
    var names = new ListTag();
    // Route names are sorted here and again in travel, so the index the client sends back picks
    // the same entry.
    data.m_128469_("routes").m_128431_().stream().sorted().limit(16)
        .forEach(key -> names.add(StringTag.m_129297_(key)));
    tag.m_128365_("routes", names);
    BoosterNetwork.open(player, tag);
  }

  /**
   * Handles a menu command: "return", "calibrate", an era name or a numeric route index. Checks
   * run in order: readiness and sphere, cooldown, per-command rules, destination level, cell,
   * charge, then landing. A refusal at any step spends no charge or cell, and "return" skips all
   * of them.
   */
  public static boolean travel(ServerPlayer player, String command) {
    if (command.equals("return")) {
      return returnHome(player);
    }
    if (!BoosterService.ready(player) || nearbySphere(player) == null) {
      return false;
    }
    var data = BoosterService.data(player);
    if (BoosterService.now(player) < data.m_128454_("travel_cd")) {
      BoosterService.say(player, "The timeline is still settling. Give it a moment.");
      return false;
    }
    if (command.equals("calibrate")) {
      if (player.m_9236_().m_46472_() != STREAM || !BoosterService.trained(player, "multiverse")
          || data.m_128471_("calibrated")) {
        return false;
      }
      if (!BoosterService.consume(player, SidewaysMod.CHRONAL_MATRIX.get())) {
        BoosterService.say(player, "Calibration needs a Chronal Matrix: fragments from both eras, eyes of ender and a nether star.");
        return false;
      }
      data.m_128379_("calibrated", true);
      BoosterService.say(player, "Multiversal frequencies locked. Please refrain from becoming your own evil counterpart.");
      return true;
    }
    ResourceKey<Level> destination;
    String routeId = null;
    CompoundTag route = null;
    int cost;
    // Each case sets the destination and charge cost (stream 40, past 25, future 35, route 60);
    // past, future and routes are reachable only from the stream.
    switch (command) {
      case "stream" -> {
        if (player.m_9236_().m_46472_() == STREAM) {
          return false;
        }
        destination = STREAM;
        cost = 40;
      }
      case "past" -> {
        if (player.m_9236_().m_46472_() != STREAM || !BoosterService.trained(player, "past")) {
          return false;
        }
        destination = PAST;
        cost = 25;
      }
      case "future" -> {
        if (player.m_9236_().m_46472_() != STREAM || !BoosterService.trained(player, "future")) {
          return false;
        }
        destination = FUTURE;
        cost = 35;
      }
      default -> {
        if (player.m_9236_().m_46472_() != STREAM || !BoosterService.trained(player, "multiverse")
            || !data.m_128471_("calibrated")) {
          return false;
        }
        int index;
        try {
          index = Integer.parseInt(command);
        } catch (NumberFormatException e) {
          return false;
        }
        var routes = data.m_128469_("routes");
        var names = routes.m_128431_().stream().sorted().toList();
        if (index < 0 || index >= names.size()) {
          return false;
        }
        routeId = names.get(index);
        // Checked before key, whose constructor throws on a malformed id instead of returning
        // null.
        if (ResourceLocation.m_135820_(routeId) == null) {
          return false;
        }
        destination = key(routeId);
        if (era(destination) || destination == CompressService.POCKET) {
          return false;
        }
        route = routes.m_128469_(routeId);
        cost = 60;
      }
    }
    var destinationLevel = player.f_8924_.m_129880_(destination);
    if (destinationLevel == null) {
      BoosterService.say(player, "Destination unavailable. Restart the server after installing the new dimensions.");
      return false;
    }
    // Jumps between the era dimensions themselves need no cell.
    boolean eraOnly = era(player.m_9236_().m_46472_()) && era(destination);
    if (!eraOnly && !BoosterService.has(player, SidewaysMod.CHRONAL_CELL.get())) {
      BoosterService.say(player, "We need one Chronal Cell for that jump.");
      return false;
    }
    if (BoosterService.bar(player) == null || BoosterService.bar(player).get() < cost) {
      BoosterService.say(player, "Insufficient charge for that destination.");
      return false;
    }
    Vec3 target;
    // The stream always lands on the hub floor, 7 blocks from the sphere placed at (.5, 97, .5);
    // hub builds the platform on first use.
    if (destination == STREAM) {
      hub(destinationLevel);
      target = new Vec3(.5, 97, 7.5);
    } else if (route != null) {
      target = nearby(destinationLevel, player, position(route), false);
    } else {
      // Era landings reuse the saved trip column when there is one, so hopping between eras stays
      // above the original departure point. x and z are clamped to ±20000, and the surface search
      // replaces the y of 100 with each column's own height.
      double x = data.m_128441_("trip") ? data.m_128469_("trip").m_128459_("x") : player.m_20185_();
      double z = data.m_128441_("trip") ? data.m_128469_("trip").m_128459_("z") : player.m_20189_();
      target = nearby(destinationLevel, player,
          new Vec3(Math.max(-20000, Math.min(20000, x)), 100,
          Math.max(-20000, Math.min(20000, z))), true);
    }
    if (target == null) {
      BoosterService.say(player, "No safe landing at that coordinate. Rechart it or approach the timeline from another location.");
      return false;
    }
    // Only a departure from an ordinary dimension overwrites the trip and quietly charts that
    // dimension, so the home point survives hops among the eras.
    if (!era(player.m_9236_().m_46472_())) {
      data.m_128365_("trip", location(player));
      chartQuiet(player);
    }
    // The cell is taken only after a landing has been found, so a jump with no landing costs
    // nothing.
    if (!eraOnly && !BoosterService.consume(player, SidewaysMod.CHRONAL_CELL.get())) {
      return false;
    }
    BoosterService.bar(player).add(-cost);
    data.m_128356_("travel_cd", BoosterService.now(player) + 100);
    move(player, destinationLevel, target);
    if (!era(destination)) {
      data.m_128473_("trip");
    }
    BoosterService.say(player, destination == STREAM
        ? "Welcome outside time. The view is complimentary; paradoxes are not."
        : destination == PAST ? "Verdant Past. Try not to invent anything embarrassing."
        : destination == FUTURE ? "Fallen Future. Apparently the warranty did expire."
        : "Dimensional transit complete. Same hero, different liability insurance.");
    return true;
  }

  /**
   * Silent variant of chart with no ground or era check and no message; at the 16-entry cap a new
   * id is simply not saved.
   */
  static void chartQuiet(ServerPlayer player) {
    if (player.m_9236_().m_46472_() == CompressService.POCKET
        || !safe(player.m_284548_(), player, player.m_20182_())) {
      return;
    }
    var data = BoosterService.data(player);
    var routes = data.m_128469_("routes");
    var id = player.m_9236_().m_46472_().m_135782_().toString();
    if (routes.m_128440_() < 16 || routes.m_128441_(id)) {
      routes.m_128365_(id, location(player));
      data.m_128365_("routes", routes);
    }
  }

  /**
   * Teleports with the rotation unchanged, then clears motion and fall distance so momentum or a
   * fall from before the jump does not carry over. It also drops the player's
   * BoosterService.HISTORY entry.
   */
  static void move(ServerPlayer player, ServerLevel destination, Vec3 target) {
    player.m_6915_();
    player.m_8127_();
    player.m_8999_(destination, target.f_82479_, target.f_82480_, target.f_82481_,
        player.m_146908_(), player.m_146909_());
    player.m_20256_(Vec3.f_82478_);
    player.f_19789_ = 0.0F;
    player.m_20095_();
    BoosterService.HISTORY.remove(player.m_20148_());
    BoosterEffect.spawn(player, 2, player.m_20182_(),
        player.m_20182_().m_82520_(0, 2, 0), 30);
  }

  /**
   * Sends an era traveller back near the saved trip point. If that dimension cannot be resolved,
   * is an era or the pocket, or has no accepted landing, it falls back to the surface near the
   * overworld spawn. The call refuses only if that also fails.
   */
  public static boolean returnHome(ServerPlayer player) {
    if (!era(player.m_9236_().m_46472_()) || !player.m_6084_()) {
      return false;
    }
    var data = BoosterService.data(player);
    var trip = data.m_128469_("trip");
    var destinationId = ResourceLocation.m_135820_(trip.m_128461_("dimension"));
    var level = destinationId == null ? null : player.f_8924_.m_129880_(
        ResourceKey.m_135785_(Registries.f_256858_, destinationId));
    Vec3 target = level == null || era(level.m_46472_())
        || level.m_46472_() == CompressService.POCKET ? null
        : nearby(level, player, position(trip), false);
    if (target == null) {
      level = player.f_8924_.m_129783_();
      target = nearby(level, player, Vec3.m_82539_(level.m_220360_()), true);
    }
    if (target == null) {
      BoosterService.say(player, "Emergency landing obstructed. Clear the world spawn or contact an administrator.");
      return false;
    }
    move(player, level, target);
    data.m_128473_("trip");
    data.m_128473_("travel_cd");
    BoosterService.say(player, "Back in your own time. Everything you are carrying is still your problem.");
    return true;
  }

  static final class HubRecord extends SavedData {
    boolean built;

    static HubRecord load(CompoundTag tag) {
      var data = new HubRecord();
      data.built = tag.m_128471_("built");
      return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
      tag.m_128379_("built", built);
      return tag;
    }
  }

  /**
   * Builds the stream platform once per level: a radius-13 disc on y 96 with air up to 103, a
   * border ring at y 97, four corner pillars and a centred TimeSphere. It then marks the record
   * dirty so the flag is saved.
   */
  static void hub(ServerLevel level) {
    var data = level.m_8895_().m_164861_(
        HubRecord::load, HubRecord::new, "sbs_time_hub");
    if (data.built) {
      return;
    }
    for (int x = -13; x <= 13; x++) {
      for (int z = -13; z <= 13; z++) {
        double radius = Math.hypot(x, z);
        if (radius > 13) {
          continue;
        }
        for (int y = 96; y <= 103; y++) {
          Block block;
          // Beyond radius 11 the floor uses the rim block. Inside it, cells where x²+z² is a
          // multiple of 7, such as (0,0) or (7,0), use the accent block.
          if (y == 96) {
            block = radius > 11 ? Blocks.f_50074_
                : ((x * x + z * z) % 7 == 0 ? Blocks.f_50386_
                : Blocks.f_50472_);
          } else {
            block = Blocks.f_50016_;
          }
          level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2);
        }
        // Placed after the clearing loop so the ring at y 97 is not erased.
        if (radius > 12) {
          level.m_7731_(new BlockPos(x, 97, z),
              Blocks.f_50058_.m_49966_(), 2);
        }
      }
    }
    for (int x : new int[] { -9, 9 }) {
      for (int z : new int[] { -9, 9 }) {
        for (int y = 97; y <= 103; y++) {
          level.m_7731_(new BlockPos(x, y, z),
              (y == 103 ? Blocks.f_50386_ : Blocks.f_152490_)
                  .m_49966_(), 2);
        }
      }
    }
    var sphere = new TimeSphere(SidewaysMod.TIME_SPHERE.get(), level);
    sphere.m_6034_(.5, 97, .5);
    level.m_7967_(sphere);
    data.built = true;
    data.m_77762_();
  }
}
