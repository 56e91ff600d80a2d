/*
 * Moves players through quantum doors. `enter` checks the player and the door and sets a 60-tick
 * cooldown. It then picks the destination: a chamber entry point, a dimension and area hashed from
 * the door position, or the door's stored link. `load` requests the destination chunk
 * asynchronously; back on the server thread, the landing is resolved through `findSafe` and
 * `posResolved`. `PENDING` is shared across these steps: one token per player rejects stale
 * callbacks and blocks repeated entry, and `tick` drops tokens older than 200 ticks. `posResolved`
 * links an unlinked door to a landing door, so later trips follow the stored link.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Door travel: destination allocation, mutual-door linking and teleporting. */
@Mod.EventBusSubscriber(modid = "sbs")
public final class QuantumTravel {
  public static final ResourceKey<Level> CHAMBER = ResourceKey.m_135785_(Registries.f_256858_,
      new ResourceLocation("sbs", "quantum_chamber"));
  /** Players with a destination chunk load in flight, mapped to the token of that load. */
  static final Map<UUID, Long> PENDING = new HashMap<>();

  /**
   * Always reads the same server level's time, whatever the player's dimension, so cooldowns in
   * persistent data stay comparable after a teleport.
   */
  static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }

  /**
   * Rejects `f_46430_` and any dimension retired by `RetiredPowerMigration`.
   */
  static boolean destinationAllowed(ResourceKey<Level> key) {
    return !key.equals(Level.f_46430_) && !RetiredPowerMigration.retiredDimension(key);
  }

  /** Clears a chamber door's link to the End and makes the door random again. */
  static boolean retireEndLink(QuantumDoorEntity door) {
    // Acts only on doors inside the chamber whose destination string equals the `f_46430_` id. It
    // returns true only when it changed the door.
    if (door.m_58904_() != null
        && door.m_58904_().m_46472_().equals(CHAMBER)
        && door.destination.equals(Level.f_46430_.m_135782_().toString())) {
      door.destination = "";
      door.target = BlockPos.f_121853_;
      door.random = true;
      door.sync();
      return true;
    }
    return false;
  }

  /** Saved chamber entry points, one per source door. */
  static final class Entries extends SavedData {
    /**
     * `next` counts allocated entries; `positions` maps each source-door key to a packed position.
     */
    int next;
    CompoundTag positions = new CompoundTag();
    static Entries load(CompoundTag tag) {
      var e = new Entries();
      e.next = tag.m_128451_("next");
      e.positions = tag.m_128469_("positions");
      return e;
    }
    public CompoundTag m_7176_(CompoundTag tag) {
      tag.m_128405_("next", next);
      tag.m_128365_("positions", positions);
      return tag;
    }
    /**
     * Allocates a position on the first lookup of a key and returns the same one afterwards. Entry
     * n goes to x = 4 + (n % 4096) * 16 and z = 4 + (n / 4096) * 16, one chunk per door and 4096
     * per row. Example: n=4097 gives (20, 65, 20). Offset 4 is a maze cell centre.
     */
    BlockPos entry(String key) {
      if (!positions.m_128441_(key)) {
        int n = next++;
        positions.m_128356_(key, new BlockPos(4 + n % 4096 * 16, 65, 4 + (n / 4096) * 16).m_121878_());
        m_77762_();
      }
      return BlockPos.m_122022_(positions.m_128454_(key));
    }
  }

  /**
   * Returns silently if any state check on the player fails, if a load is already pending, or if
   * the stored absolute tick has not been reached yet.
   */
  public static void enter(ServerPlayer player, QuantumDoorEntity door) {
    if (player.m_20159_() || player.m_5803_() || !player.m_6084_() || player.m_5833_()
        || PENDING.containsKey(player.m_20148_())
        || now(player) < player.getPersistentData().m_128454_("sbs_quantum_cooldown")) return;
    if (!ServerConfig.on(ServerConfig.QUANTUM_ENTRY) && !player.m_9236_().m_46472_().equals(CHAMBER)) {
      say(player, "Chamber entry is disabled by the server config."); return;
    }
    // Chamber doors no longer link to the End.
    retireEndLink(door);
    // Runs after `retireEndLink`, so a door it just cleared also counts as unlinked here.
    if (player.m_9236_().m_46472_().equals(Level.f_46430_) && door.destination.isEmpty()) {
      say(player, "The chamber cannot establish an End route."); return;
    }
    // Set before any branch, so failed or refused loads still impose the 60-tick wait.
    player.getPersistentData().m_128356_("sbs_quantum_cooldown", now(player) + 60L);
    ServerLevel dest;
    // An unlinked, non-random door leads to a chamber entry point. The key is the source dimension
    // id plus the packed door position. The landing is exact, with no search.
    if (door.destination.isEmpty() && !door.random) {
      dest = player.f_8924_.m_129880_(CHAMBER);
      if (dest == null) return;
      Entries entries = dest.m_8895_().m_164861_(Entries::load, Entries::new, "quantum_entries");
      load(player, door, dest, entries.entry(player.m_9236_().m_46472_().m_135782_() + "/" + door.m_58899_().m_121878_()), false, 0);
      return;
    }
    // Candidates are sorted by id so the hashed index is stable regardless of server iteration
    // order. `floorMod` keeps results non-negative even for a negative h, so x and z fall in
    // -8192..8191. Example: (h >> 8) mod 16384 = 0 gives x = -8192.
    if (door.destination.isEmpty()) {
      List<ServerLevel> choices = new ArrayList<>();
      for (ServerLevel level : player.f_8924_.m_129785_()) {
        if (level.m_46472_() != CHAMBER && level.m_46472_() != CompressService.POCKET
            && level.m_46472_() != BoosterTravel.STREAM && destinationAllowed(level.m_46472_())
            && ServerConfig.randomDimension(level.m_46472_().m_135782_())) choices.add(level);
      }
      choices.sort(Comparator.comparing(l -> l.m_46472_().m_135782_().toString()));
      if (choices.isEmpty()) return;
      // Dimension and landing area follow from the door position and the world seed.
      long h = QuantumMazeGenerator.hash(door.m_58899_().m_123341_(), door.m_58899_().m_123343_(), player.m_284548_().m_7328_());
      dest = choices.get((int)Math.floorMod(h, choices.size()));
      int x = (int)Math.floorMod(h >> 8, 16384) - 8192;
      int z = (int)Math.floorMod(h >> 24, 16384) - 8192;
      BlockPos approx = new BlockPos(x, 70, z);
      load(player, door, dest, approx, true, 0);
      return;
    }
    // A stored link whose id cannot be parsed, or whose level is missing or disallowed, closes the
    // door with a message.
    ResourceLocation id = ResourceLocation.m_135820_(door.destination);
    dest = id == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    if (dest == null || !destinationAllowed(dest.m_46472_())) { say(player, "That reality is unavailable. This door remains closed."); return; }
    load(player, door, dest, door.target, false, 0);
  }

  /**
   * Stores a fresh token, then requests the chunk containing `approx`. The callback hops back to
   * the server thread and proceeds only if its token is still current, so a replaced or purged
   * request does nothing. A player who changed level, died, left the area, or whose door was
   * removed gets no teleport. When searching, up to three retries shift 32 blocks in x and 16 in
   * z, so four chunks are tried in all.
   */
  static void load(ServerPlayer player, QuantumDoorEntity door, ServerLevel dest, BlockPos approx, boolean search, int attempt) {
    if (!destinationAllowed(dest.m_46472_())) return;
    long token = now(player) + 1;
    PENDING.put(player.m_20148_(), token);
    dest.m_7726_().m_8431_(approx.m_123341_() >> 4, approx.m_123343_() >> 4, ChunkStatus.f_62326_, true)
      .whenComplete((ignored, err) -> player.f_8924_.execute(() -> {
        if (!Objects.equals(PENDING.get(player.m_20148_()), token)) return;
        PENDING.remove(player.m_20148_());
        if (player.m_9232_() || !player.m_6084_() || door.m_58901_() || player.m_9236_() != door.m_58904_()
            || player.m_20238_(Vec3.m_82512_(door.m_58899_())) > 16) return;
        if (err != null || ignored == null || ignored.left().isEmpty()) {
          say(player, "The chamber could not stabilize this doorway."); return;
        }
        if (search) {
          BlockPos safe = findSafe(dest, approx);
          if (safe == null) {
            if (attempt < 3) load(player, door, dest, approx.m_7918_(32, 0, 16), true, attempt + 1);
            else say(player, "No safe landing found. Try another doorway.");
          } else posResolved(player, door, dest, safe, true);
        } else posResolved(player, door, dest, approx, false);
      }));
  }

  /**
   * Needs the position inside the border and the height limits, three air blocks from p upward,
   * and a block below that passes `m_280296_`, passes the fluid check, and is neither `f_50450_`
   * nor `f_50128_`.
   */
  static boolean clear(ServerLevel level, BlockPos p) {
    return level.m_6857_().m_61937_(p) && p.m_123342_() > level.m_141937_() && p.m_123342_() + 2 < level.m_151558_()
        && level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_() && level.m_8055_(p.m_6630_(2)).m_60795_()
        && level.m_8055_(p.m_7495_()).m_280296_() && level.m_6425_(p.m_7495_()).m_76178_()
        && !level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50450_)
        && !level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50128_);
  }

  /**
   * Scans nine columns of the chunk containing `seed`, centre first, top-down to at most 16 blocks
   * below the heightmap. For `f_46429_` it uses a fixed range of 119..32 instead. Both the door
   * spot and its `m_122019_` neighbour must be clear. Example: seed (100, 70, -20) gives chunk
   * corner (96, -32). The first hit wins; null means no column qualified.
   */
  static BlockPos findSafe(ServerLevel level, BlockPos seed) {
    int ax = (seed.m_123341_() >> 4) * 16, az = (seed.m_123343_() >> 4) * 16;
    for (int dx : new int[]{8, 4, 12}) for (int dz : new int[]{8, 4, 12}) {
      int top = level.m_46472_() == Level.f_46429_ ? 119 : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ax + dx, az + dz);
      int bottom = level.m_46472_() == Level.f_46429_ ? 32 : Math.max(level.m_141937_() + 1, top - 16);
      for (int y = top; y >= bottom; y--) {
        BlockPos p = new BlockPos(ax + dx, y, az + dz);
        if (clear(level, p) && clear(level, p.m_122019_())) return p;
      }
    }
    return null;
  }

  /**
   * Re-checks the dimension, since the check can change between request and callback. A door
   * already at the target that points back at this one counts as mutual and is reused. Otherwise
   * the target must be clear, and a south-facing door is placed. Both doors then store each
   * other's dimension and position.
   */
  static void posResolved(ServerPlayer player, QuantumDoorEntity door, ServerLevel level, BlockPos target, boolean generated) {
    if (!destinationAllowed(level.m_46472_())) { say(player, "The chamber no longer opens End routes."); return; }
    if (door.destination.isEmpty()) {
      boolean mutual = level.m_7702_(target) instanceof QuantumDoorEntity other
          && other.destination.equals(door.m_58904_().m_46472_().m_135782_().toString()) && other.target.equals(door.m_58899_());
      if (!mutual && (!clear(level, target) || !clear(level, target.m_122019_()))) { say(player, "The landing doorway is obstructed."); return; }
      // Place the landing door, then link both doors to each other.
      if (!mutual) level.m_7731_(target, QuantumContent.DOOR.get().m_49966_().m_61124_(QuantumDoorBlock.FACING, Direction.SOUTH), 3);
      QuantumDoorEntity landing = (QuantumDoorEntity)level.m_7702_(target);
      landing.destination = door.m_58904_().m_46472_().m_135782_().toString(); landing.target = door.m_58899_(); landing.opened = 60; landing.sync();
      door.destination = level.m_46472_().m_135782_().toString(); door.target = target; door.sync();
    }
    // The exit is taken from the landing door's facing, with the opposite side as fallback. The
    // yaw follows that facing.
    Direction facing = level.m_8055_(target).m_60713_(QuantumContent.DOOR.get())
        ? level.m_8055_(target).m_61143_(QuantumDoorBlock.FACING) : Direction.SOUTH;
    BlockPos destPos = target.m_121945_(facing);
    if (!clear(level, destPos)) {
      destPos = target.m_121945_(facing.m_122424_());
      if (!clear(level, destPos)) { say(player, "The other side is blocked. Clear the landing before travelling."); return; }
    }
    player.m_6915_(); player.m_8127_();
    player.m_8999_(level, destPos.m_123341_() + .5, destPos.m_123342_(), destPos.m_123343_() + .5, facing.m_122435_(), 0);
    player.m_20256_(Vec3.f_82478_); player.f_19789_ = 0;
    // Renewed on arrival so the player cannot step straight back through the landing door.
    player.getPersistentData().m_128356_("sbs_quantum_cooldown", now(player) + 60L);
  }

  static void say(ServerPlayer player, String text) { player.m_5661_(Component.m_237113_(text), true); }
  /**
   * Without this purge, a callback that never runs would leave its token behind and `enter` would
   * refuse the player indefinitely.
   */
  @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
    if (e.phase == TickEvent.Phase.END) {
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      if (server != null) PENDING.entrySet().removeIf(en -> server.m_129783_().m_46467_() - en.getValue() > 200L);
    }
  }
  /**
   * The map is static and would otherwise keep entries after the server stops.
   */
  @SubscribeEvent public static void stop(ServerStoppingEvent event) { PENDING.clear(); }
}
