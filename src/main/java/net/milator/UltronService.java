/*
 * Runs a server-side power built on a "reactor" energy bar and a 0–100 heat value, both kept in
 * per-player NBT under TAG, together with owned constructs (kind 0 Kernel, 1 sentry, 2 standby
 * body) tracked through UltronWorld. Commands route each ability to cast, which gates it on
 * training, cooldown, channel and vent state, then acts at once, starts a channel, or queues
 * missiles. Each player tick, update cools heat, forces a vent at the limit, regenerates or drains
 * charge, applies attribute modifiers and syncs the client. The server tick resolves the channels
 * in CHANNELS and steers the entries in MISSILES. Logout, dimension change, death, respawn clone
 * and server stop clear timers and queued work. A highest-priority death listener can cancel a
 * death by moving the player into a standby body.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class UltronService {
  /**
   * Power id passed to every ShowtimePower lookup for holder, training and readiness.
   */
  public static final ResourceLocation POWER = new ResourceLocation("sbs", "ultron");
  /**
   * Key of the per-player persistent compound. Logout, dimension change, death and server stop
   * only clean up players that carry this key.
   */
  static final String TAG = "sbs_ultron";
  /**
   * Whitelist checked at the top of cast. commands also turns each entry into a /ultron
   * subcommand.
   */
  static final Set<String> ACTIONS = Set.of("beam", "kernel", "fabricate", "lock", "directive", "transfer", "reforge", "salvo", "pulse", "overclock", "vent", "visage");
  /**
   * At most one in-progress channel per player UUID. It lives only in memory, blocks new casts in
   * cast and pauses passive regen in update.
   */
  static final Map<UUID, Channel> CHANNELS = new HashMap<>();
  /**
   * Live salvo missiles. An age of 999 marks a missile finished, and the server tick drops any
   * entry whose age passes 70.
   */
  static final List<Missile> MISSILES = new ArrayList<>();

  /**
   * These five one-liners bind ShowtimePower's shared helpers to this power's TAG and POWER.
   */
  static CompoundTag data(ServerPlayer player) {return ShowtimePower.data(player, TAG);}

  static long now(ServerPlayer player) {return ShowtimePower.now(player);}

  static IPowerHolder holder(ServerPlayer player) {return ShowtimePower.holder(player, POWER);}

  static boolean trained(ServerPlayer player, String action) {return ShowtimePower.trained(player, POWER, action);}

  static boolean ready(ServerPlayer player) {return ShowtimePower.ready(player, POWER);}

  /**
   * True for a borrowed copy of the power. Such players cannot build, transfer or restore from
   * backup.
   */
  static boolean temporary(ServerPlayer player) {return RogueService.borrows(player, POWER) || holder(player) instanceof BorrowedPowerHolder;}

  /**
   * Returns null when the player has no holder. pay, droneShot and update dereference the result
   * directly, so they run only after setup or funds has found a bar.
   */
  static EnergyBar bar(ServerPlayer player) {
    IPowerHolder holder = holder(player);
    return holder == null ? null : holder.getEnergyBars().get("reactor");
  }

  /**
   * Overclock counts only while clock_until is ahead of now and no vent is running. Starting a
   * vent also deletes clock_until.
   */
  static boolean overclocked(ServerPlayer player) {return data(player).m_128454_("clock_until") > now(player) && data(player).m_128454_("vent_until") <= now(player);}

  /**
   * Re-applies the maximum on every call, so training "reactor" lifts the cap from 160 to 240 on
   * the next tick. The one-time block, guarded by "initialized", seeds 120 charge, zero heat and
   * the mask.
   */
  static void setup(ServerPlayer player) {
    EnergyBar bar = bar(player);
    if (bar == null) return;
    int max = trained(player, "reactor") ? 240 : 160;
    bar.setOverriddenMaxValue(max);
    bar.setMax(max);
    if (!data(player).m_128471_("initialized")) {
      bar.set(120);
      data(player).m_128350_("heat", 0);
      data(player).m_128379_("mask", true);
      data(player).m_128379_("initialized", true);
    }
  }

  /**
   * Plays at the player's block position in their level, category PLAYERS, volume 0.65.
   */
  static void sound(ServerPlayer player, SoundEvent sound, float pitch) {player.m_9236_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 0.65F, pitch);}

  /**
   * Runs setup first so the cap and the first-time charge exist before the comparison. Returns
   * false when there is no bar.
   */
  static boolean funds(ServerPlayer player, int cost) {setup(player); EnergyBar bar = bar(player); return bar != null && bar.get() >= cost;}

  /**
   * Heat is clamped to 0..100, so a negative heat (reforge passes -20) cools. Example: 95 + 14
   * gives 100. fired_at stops passive regen for 40 ticks in update.
   */
  static void pay(ServerPlayer player, int cost, float heat) {bar(player).add(-cost); data(player).m_128350_("heat", Math.max(0, Math.min(100, data(player).m_128457_("heat") + heat))); data(player).m_128356_("fired_at", now(player));}

  /**
   * Walks the registry nodes this player owns, keeps those of the given kind whose dimension
   * string matches the player's level, then resolves each id to a living construct and rechecks
   * the owner. Unloaded constructs are skipped, so the result can be smaller than
   * UltronWorld.count.
   */
  static List<UltronConstruct> units(ServerPlayer player, int kind) {
    List<UltronConstruct> result = new ArrayList<>();
    for (UltronWorld.Node node : UltronWorld.get(player.f_8924_).owned(player.m_20148_()))
      if (node.kind() == kind && node.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString()))
        if (player.m_284548_().m_8791_(node.id()) instanceof UltronConstruct construct && construct.m_6084_() && player.m_20148_().equals(construct.ownerId()))
          result.add(construct);
    return result;
  }

  /**
   * Distance is compared squared against range * range. Only a booted Kernel (boot() == 0)
   * qualifies. Returns the first match or null.
   */
  static UltronConstruct core(ServerPlayer player, double range) {
    return units(player, 0).stream().filter(construct -> construct.boot() == 0 && player.m_20280_(construct) <= range * range).findFirst().orElse(null);
  }

  /**
   * A stored id that no longer resolves to a living owned construct yields null. The stale key is
   * left in place.
   */
  static UltronConstruct selected(ServerPlayer player) {
    if (!data(player).m_128403_("selected")) return null;
    return player.m_284548_().m_8791_(data(player).m_128342_("selected")) instanceof UltronConstruct construct && construct.m_6084_() && player.m_20148_().equals(construct.ownerId()) ? construct : null;
  }

  /**
   * Searches the box spanning the eye-to-end ray, grown by 0.3. A construct passes if it is owned
   * and alive, its box grown by 0.2 crosses the ray, and the line to its centre is clear. The
   * nearest one wins.
   */
  static UltronConstruct aimUnit(ServerPlayer player, double range) {
    Vec3 eye = player.m_146892_();
    Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(range));
    return player.m_284548_().m_6443_(UltronConstruct.class, new AABB(eye, end).m_82400_(0.3),
        construct -> player.m_20148_().equals(construct.ownerId()) && construct.m_6084_()
            && construct.m_20191_().m_82400_(0.2).m_82371_(eye, end).isPresent()
            && ShowtimePower.clear(player, eye, construct.m_20191_().m_82399_())).stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
  }

  /**
   * The mark expires after its stored tick, fails ShowtimePower.target, or falls away beyond 64
   * blocks (4096 squared).
   */
  static LivingEntity marked(ServerPlayer player) {
    CompoundTag data = data(player);
    if (!data.m_128403_("mark") || data.m_128454_("mark_until") <= now(player)) return null;
    return player.m_284548_().m_8791_(data.m_128342_("mark")) instanceof LivingEntity entity && ShowtimePower.target(player, entity) && player.m_20280_(entity) < 64 * 64 ? entity : null;
  }

  /**
   * Moves the player's own bounding box to the candidate position. The y range keeps two blocks of
   * headroom under the level's top, and the remaining level checks all run on that moved box.
   */
  static boolean safe(ServerPlayer player, Vec3 position) {
    AABB box = player.m_20191_().m_82383_(position.m_82546_(player.m_20182_()));
    return player.m_9236_().m_46805_(BlockPos.m_274446_(position)) && position.f_82480_ >= player.m_9236_().m_141937_() && position.f_82480_ + 2 < player.m_9236_().m_151558_()
        && player.m_9236_().m_6857_().m_61935_(box) && player.m_9236_().m_45756_(player, box) && !player.m_9236_().m_46855_(box);
  }

  /**
   * Sentries (kind 1) spawn in the air, 2 blocks along the look vector and 0.2 up, and skip the
   * floor search. Other kinds start from the point 0.05 above a block hit within 7 blocks. With no
   * hit, they start 3 blocks ahead on the horizontal look direction.
   */
  static Vec3 placement(ServerPlayer player, int kind) {
    BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20154_().m_82490_(7)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    Vec3 preferred = block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_().m_82520_(0, 0.05, 0) : player.m_20182_().m_82549_(player.m_20154_().m_82542_(1, 0, 1).m_82541_().m_82490_(3));
    if (kind == 1) return player.m_146892_().m_82549_(player.m_20154_().m_82490_(2)).m_82520_(0, 0.2, 0);
    // Tries six heights, from one above the preferred block down to four below. The first spot
    // whose floor passes the UP-face test and whose box passes safe is used. Returns null if all
    // six fail.
    for (int dy = 1; dy >= -4; --dy) {
      BlockPos pos = BlockPos.m_274446_(preferred).m_7918_(0, dy, 0);
      BlockPos floor = pos.m_7495_();
      if (player.m_9236_().m_8055_(floor).m_60783_(player.m_9236_(), floor, Direction.UP)) {
        Vec3 candidate = Vec3.m_82539_(pos);
        if (safe(player, candidate)) return candidate;
      }
    }
    return null;
  }

  /**
   * Creative players pass without paying. The count check runs first, so consumption never starts
   * on a short inventory. Zero costs skip the slot loop.
   */
  static boolean materials(ServerPlayer player, int iron, int redstone, int shard, boolean consume) {
    if (player.m_7500_()) return true;
    Inventory inv = player.m_150109_();
    if (inv.m_18947_(Items.f_42416_) < iron || inv.m_18947_(Items.f_42451_) < redstone || inv.m_18947_(Items.f_151049_) < shard) return false;
    if (!consume) return true;
    Map<Item, Integer> costs = Map.of(Items.f_42416_, iron, Items.f_42451_, redstone, Items.f_151049_, shard);
    // Each item drains slots in index order until its remaining count reaches 0.
    for (var entry : costs.entrySet()) {
      int remaining = entry.getValue();
      for (int slot = 0; slot < inv.m_6643_() && remaining > 0; ++slot) {
        ItemStack stack = inv.m_8020_(slot);
        if (stack.m_150930_(entry.getKey())) {
          int taken = Math.min(remaining, stack.m_41613_());
          stack.m_41774_(taken);
          remaining -= taken;
        }
      }
    }
    // Marks the inventory changed and broadcasts the menu, so the removed items update for the
    // player.
    inv.m_6596_();
    player.f_36096_.m_38946_();
    return true;
  }

  /**
   * Returns 1 on success and 0 otherwise. Every check, including the funds and materials preview,
   * runs before anything is consumed, so a refused build costs nothing.
   */
  static int build(ServerPlayer player, int kind) {
    if (temporary(player)) { ShowtimePower.tell(player, "A borrowed intelligence cannot establish a permanent network."); return 0; }
    UltronWorld world = UltronWorld.get(player.f_8924_);
    // Trained caps are: Kernel 1; body 1, or 2 with dominion; sentry 2, 4 with legion, 6 with
    // dominion. Config then lowers them. Example: a legion-trained sentry with a config of 3 gives
    // min(4, 3) = 3.
    int trainedLimit = kind == 0 ? 1 : kind == 2 ? (trained(player, "dominion") ? 2 : 1) : (trained(player, "dominion") ? 6 : trained(player, "legion") ? 4 : 2);
    int limit = Math.min(trainedLimit, kind == 1 ? ServerConfig.i(ServerConfig.ULTRON_DRONES) : kind == 2 ? ServerConfig.i(ServerConfig.ULTRON_SHELLS) : 1);
    // The registry count includes constructs in unloaded chunks.
    if (world.count(player.m_20148_(), kind) >= limit) { ShowtimePower.tell(player, "Network capacity reached, including unloaded constructs. /ultron status"); return 0; }
    if (kind != 0 && core(player, 64) == null) { ShowtimePower.tell(player, "Fabrication needs a booted Kernel within 64 blocks."); return 0; }
    // An untrained standby-body build returns 0 without a message.
    if (kind == 2 && !trained(player, "transfer")) return 0;
    // Costs per kind, as iron/redstone/shard/energy: Kernel 8/4/1/35, sentry 2/1/0/18, body
    // 8/2/0/35.
    int iron = kind == 1 ? 2 : 8, red = kind == 0 ? 4 : kind == 1 ? 1 : 2, shard = kind == 0 ? 1 : 0, energy = kind == 1 ? 18 : 35;
    if (!funds(player, energy) || !materials(player, iron, red, shard, false)) {
      ShowtimePower.tell(player, "Need " + energy + " Reactor, " + iron + " iron, " + red + " redstone" + (shard > 0 ? " and an amethyst shard" : "") + ".");
      return 0;
    }
    Vec3 spot = placement(player, kind);
    if (spot == null) { ShowtimePower.tell(player, "Look at clear, solid ground for this chassis."); return 0; }
    UltronConstruct unit = UltronContent.CONSTRUCT.get().m_20615_(player.m_9236_());
    // The third argument records whether the unit was paid for. dismantle refunds paid units only.
    unit.configure(player, kind, !player.m_7500_());
    unit.m_146884_(spot);
    // Rechecks the spot using the construct's own bounding box, which may differ from the player's
    // box tested in safe.
    if (!player.m_9236_().m_46805_(unit.m_20183_()) || !player.m_9236_().m_6857_().m_61935_(unit.m_20191_()) || !player.m_9236_().m_45756_(unit, unit.m_20191_()) || player.m_9236_().m_46855_(unit.m_20191_())) {
      ShowtimePower.tell(player, "The assembly space is obstructed.");
      return 0;
    }
    // Recorded before spawning. If spawning fails, the node is removed again so capacity counts
    // stay accurate.
    world.record(unit, !player.m_7500_());
    if (!player.m_284548_().m_7967_(unit)) { world.remove(unit.m_20148_()); return 0; }
    materials(player, iron, red, shard, true);
    pay(player, energy, 6);
    // The new unit becomes the current selection, which transfer and reforge fall back on.
    data(player).m_128362_("selected", unit.m_20148_());
    UltronNetwork.effect(player, 0, unit.m_20182_(), unit.m_20182_().m_82520_(0, unit.m_20206_(), 0), 80);
    sound(player, SoundEvents.f_11671_, 0.8F);
    return 1;
  }

  /**
   * m_20280_ is squared, so a limit of 64 means within 8 blocks. The node is removed first. An
   * unregistered unit returns 0 and is left standing.
   */
  public static int dismantle(ServerPlayer player, UltronConstruct unit) {
    if (unit == null || !player.m_20148_().equals(unit.ownerId()) || player.m_20280_(unit) > 64 || !unit.m_6084_()) return 0;
    UltronWorld.Node node = UltronWorld.get(player.f_8924_).remove(unit.m_20148_());
    if (node == null) return 0;
    // Any channel the player has open is dropped, whatever its kind.
    CHANNELS.remove(player.m_20148_());
    UltronNetwork.effect(player, 7, unit.m_20182_(), unit.m_20182_().m_82520_(0, unit.m_20206_(), 0), 20);
    unit.m_146870_();
    // Refunds for paid units: Kernel 4 iron and 2 redstone, sentry 1 iron, body 4 iron and 1
    // redstone.
    if (node.paid()) {
      player.m_150109_().m_150079_(new ItemStack(Items.f_42416_, node.kind() == 1 ? 1 : 4));
      if (node.kind() != 1) player.m_150109_().m_150079_(new ItemStack(Items.f_42451_, node.kind() == 0 ? 2 : 1));
    }
    ShowtimePower.tell(player, "Chassis dismantled. Partial materials reclaimed.");
    return 1;
  }

  /**
   * The body must be an idle, booted, uncontrolled standby body. A booted Kernel must sit within
   * 128 blocks of both the body and the player, and both positions must be safe for the player's
   * box.
   */
  static boolean transferReady(ServerPlayer player, UltronConstruct body) {
    UltronConstruct core = core(player, 128);
    return body != null && body.kind() == 2 && body.boot() == 0 && body.m_6084_() && !DeadmanService.controlled(body) && !StarroService.controlled(body)
        && core != null && body.m_20280_(core) < 128 * 128 && player.m_20280_(body) < 128 * 128 && safe(player, player.m_20182_()) && safe(player, body.m_20182_());
  }

  /**
   * Exchanges positions and health fractions. Example: player at 10/20 (0.5) with a body at 30/40
   * (0.75) leaves the body at 20 and the player at 15, each floored at 1.
   */
  static void swap(ServerPlayer player, UltronConstruct body) {
    Vec3 mind = player.m_20182_(), shellPos = body.m_20182_();
    player.m_8127_();
    float playerRatio = player.m_21223_() / player.m_21233_(), shellRatio = body.m_21223_() / body.m_21233_();
    body.m_21573_().m_26573_();
    body.m_20256_(Vec3.f_82478_);
    body.m_6021_(mind.f_82479_, mind.f_82480_, mind.f_82481_);
    body.m_21153_(Math.max(1, body.m_21233_() * playerRatio));
    // Re-recorded so the registry holds the body's new position.
    UltronWorld.get(player.f_8924_).record(body, body.paid);
    player.f_8906_.m_9774_(shellPos.f_82479_, shellPos.f_82480_, shellPos.f_82481_, player.m_146908_(), player.m_146909_());
    player.m_21153_(Math.max(1, Math.min(player.m_21233_(), player.m_21233_() * shellRatio)));
    player.m_20256_(Vec3.f_82478_);
    // Fall distance is reset so the teleport does not carry earlier falling into a landing.
    player.f_19789_ = 0;
    player.m_5810_();
    pay(player, 35, 14);
    UltronNetwork.effect(player, 6, mind.m_82520_(0, 1, 0), shellPos.m_82520_(0, 1, 0), 24);
    sound(player, SoundEvents.f_12377_.m_203334_(), 1.3F);
  }

  /**
   * Nothing is paid here. Costs are charged when updateChannel completes the channel. The sync
   * sets the channelling flag on the client.
   */
  static void begin(ServerPlayer player, String action, UltronConstruct target, int ticks) {
    CHANNELS.put(player.m_20148_(), new Channel(player, action, target == null ? null : target.m_20148_(), player.m_20182_(), now(player) + ticks));
    data(player).m_128356_("channel_until", now(player) + ticks);
    sync(player);
    sound(player, SoundEvents.f_11739_, 0.65F);
  }

  /**
   * Only a channel that existed triggers the 40-tick cooldown on its kind and the optional
   * message.
   */
  static void cancel(ServerPlayer player, boolean message) {
    Channel channel = CHANNELS.remove(player.m_20148_());
    data(player).m_128473_("channel_until");
    if (channel != null) {
      data(player).m_128356_("cd_" + channel.kind, now(player) + 40);
      if (message) ShowtimePower.tell(player, "Upload interrupted. No materials or charge consumed.");
    }
  }

  /**
   * Runs every server tick. The channel breaks if the player is no longer ready, sneaks, drifts
   * more than 1.5 blocks (2.25 squared) from the start, or starts venting.
   */
  static void updateChannel(Channel channel) {
    ServerPlayer player = channel.owner;
    if (!ready(player) || player.m_6144_() || player.m_20182_().m_82557_(channel.start) > 1.5 * 1.5 || data(player).m_128454_("vent_until") > now(player)) { cancel(player, true); return; }
    UltronConstruct body = null;
    if (channel.target != null) {
      // A target that no longer resolves to an owned construct cancels the channel.
      if (!(player.m_284548_().m_8791_(channel.target) instanceof UltronConstruct candidate) || !player.m_20148_().equals(candidate.ownerId())) { cancel(player, true); return; }
      body = candidate;
    }
    if (channel.kind.equals("transfer") && !transferReady(player, body)) { cancel(player, true); return; }
    // Every fourth tick draws a tether from the player to the target, or to the player's own
    // centre when there is none. Effect type 2 is used for transfer, 4 for pulse, 8 for reforge.
    if (player.f_19797_ % 4 == 0) UltronNetwork.effect(player, channel.kind.equals("transfer") ? 2 : channel.kind.equals("pulse") ? 4 : 8, ShowtimePower.center(player), body == null ? ShowtimePower.center(player) : ShowtimePower.center(body), 12);
    // The channel is removed before resolving. A failed funds or materials recheck at this point
    // ends it silently with no cooldown.
    if (now(player) < channel.until) return;
    CHANNELS.remove(player.m_20148_());
    data(player).m_128473_("channel_until");
    switch (channel.kind) {
      case "transfer" -> {
        if (funds(player, 35) && !temporary(player)) { swap(player, body); ShowtimePower.cooldown(player, data(player), "transfer", 100); }
      }
      case "reforge" -> {
        if (funds(player, 30) && materials(player, 4, 1, 0, true)) {
          // Reforge pays 30 and cools heat by 20. It heals the player 14, and heals a live target
          // within 12 blocks (144 squared) by 24.
          pay(player, 30, -20); player.m_5634_(14); if (body != null && body.m_6084_() && player.m_20280_(body) <= 144) body.m_5634_(24);
          ShowtimePower.cooldown(player, data(player), "reforge", 300);
          UltronNetwork.effect(player, 8, player.m_20182_(), player.m_20182_().m_82520_(0, 2, 0), 30);
        }
      }
      case "pulse" -> {
        if (funds(player, 60)) {
          pay(player, 60, 35);
          // Hits living entities from ShowtimePower.nearby within 8 blocks that have a clear line
          // from the eye. Damage is 14 to players and 36 to others, or 18 and 48 with alloy.
          // Knockback is 0.65 outward plus 0.2 up.
          for (LivingEntity entity : ShowtimePower.nearby(player, 8))
            if (ShowtimePower.clear(player, player.m_146892_(), ShowtimePower.center(entity))) {
              entity.m_6469_(player.m_269291_().m_269104_(player, player), entity instanceof ServerPlayer ? (trained(player, "alloy") ? 18 : 14) : (trained(player, "alloy") ? 48 : 36));
              entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 0));
              Vec3 away = entity.m_20182_().m_82546_(player.m_20182_()).m_82541_();
              entity.m_20256_(entity.m_20184_().m_82549_(away.m_82490_(0.65)).m_82520_(0, 0.2, 0));
              entity.f_19864_ = true;
            }
          ShowtimePower.cooldown(player, data(player), "pulse", 400);
          UltronNetwork.effect(player, 5, player.m_20182_().m_82520_(0, 0.1, 0), player.m_20182_().m_82520_(0, 1, 0), 30);
          sound(player, SoundEvents.f_11913_, 0.8F);
        }
      }
    }
  }

  /**
   * Each attribute uses a UUID derived from its name, so the same modifier is replaced rather than
   * stacked. It is rewritten only when the wanted value changes. Inactive means 0, and 0 removes
   * the modifier.
   */
  static void modifiers(ServerPlayer player, boolean active) {
    float max = player.m_21233_(), ratio = player.m_21223_() / Math.max(1, max);
    String[] names = {"minecraft:generic.armor", "minecraft:generic.armor_toughness", "minecraft:generic.attack_damage", "minecraft:generic.knockback_resistance", "palladium:flight_speed", "minecraft:generic.max_health"};
    // Flight speed is 0 unless flight is trained, at least 1 charge is left and no vent is
    // running. Otherwise it is 0.9, or 1.35 while overclocked.
    double[] values = {trained(player, "alloy") ? 20 : 16, trained(player, "alloy") ? 10 : 6, trained(player, "alloy") ? 12 : 8, 0.5, trained(player, "flight") && funds(player, 1) && data(player).m_128454_("vent_until") <= now(player) ? (overclocked(player) ? 1.35 : 0.9) : 0, trained(player, "alloy") ? 40 : 20};
    for (int i = 0; i < names.length; ++i) {
      Attribute attribute = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(names[i]));
      AttributeInstance instance = attribute == null ? null : player.m_21051_(attribute);
      // Attributes not in the registry, or not present on the player, are skipped.
      if (instance == null) continue;
      UUID id = UUID.nameUUIDFromBytes(("sbs:ultron/" + names[i]).getBytes(StandardCharsets.UTF_8));
      double wanted = active ? values[i] : 0;
      AttributeModifier old = instance.m_22111_(id);
      if (old == null || old.m_22218_() != wanted) {
        instance.m_22120_(id);
        if (wanted != 0) instance.m_22118_(new AttributeModifier(id, "Ultron chassis", wanted, AttributeModifier.Operation.ADDITION));
      }
    }
    // Keeps the health fraction across a max-health change. Example: 15/20 becomes 30 when the
    // maximum rises to 40.
    if (player.m_21233_() != max) player.m_21153_(Math.min(player.m_21233_(), player.m_21233_() * ratio));
    // When no flight type is available any more, an active flight is switched off.
    if (FlightHandler.getAvailableFlightType(player) == FlightHandler.FlightType.NONE)
    {
      FlightHandler handler = ((PalladiumPlayerExtension)player).palladium$getFlightHandler();
      if (handler.getFlightType().isNotNull()) handler.setFlightType(FlightHandler.FlightType.NONE);
    }
  }

  /**
   * Block-only ray with the body as context. True when nothing is hit.
   */
  static boolean clear(UltronConstruct body, Vec3 from, Vec3 to) {
    return body.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, body)).m_6662_() == HitResult.Type.MISS;
  }

  /**
   * Fails without cost if the target's f_19802_ exceeds 10. Charges 2 and adds 0.8 heat without
   * stamping fired_at, so drone fire does not pause regen. Charging happens only after the hurt
   * call succeeds.
   */
  static boolean droneShot(ServerPlayer player, UltronConstruct body, LivingEntity target) {
    if (!ready(player) || !body.m_6779_(target) || !funds(player, 2) || target.f_19802_ > 10 || data(player).m_128454_("vent_until") > now(player)) return false;
    // Each shot uses the opposite cannon from the last one, and the choice is written back through
    // LEFT.
    boolean left = !body.leftCannon(); Vec3 mouth = body.muzzle(left);
    if (!clear(body, body.m_146892_(), mouth) || !clear(body, mouth, ShowtimePower.center(target))) return false;
    // Damage is 4.5 to players and 9 to others, or 6 and 12 with alloy.
    float damage = target instanceof ServerPlayer ? (trained(player, "alloy") ? 6 : 4.5F) : (trained(player, "alloy") ? 12 : 9);
    if (!target.m_6469_(player.m_269291_().m_269104_(player, player), damage)) return false;
    bar(player).add(-2); data(player).m_128350_("heat", Math.min(100, data(player).m_128457_("heat") + 0.8F));
    body.m_20088_().m_135381_(UltronConstruct.LEFT, left); body.m_20088_().m_135381_(UltronConstruct.FIRE, 8);
    UltronNetwork.effect(player, 1, mouth, ShowtimePower.center(target), 8);
    return true;
  }

  /**
   * Advances one missile per server tick. Losing readiness, the target, 64 blocks of range or the
   * level check on its position ends it with age 999.
   */
  static void missile(Missile missile) {
    ServerPlayer player = missile.owner;
    if (!ready(player) || !ShowtimePower.target(player, missile.target) || player.m_20238_(missile.at) > 64 * 64 || !player.m_9236_().m_46805_(BlockPos.m_274446_(missile.at))) { missile.age = 999; return; }
    // During the launch delay the missile tracks the hand and does not age. Example: the third
    // missile waits 24 ticks.
    if (missile.delay > 0) { --missile.delay; missile.at = PowerplexService.hand(player, 1); return; }
    if (++missile.age > 70) { missile.age = 999; return; }
    // Steers by blending velocity 20% toward the target's centre and renormalising, then moves
    // 0.85 blocks per tick for at most 70 ticks.
    Vec3 want = ShowtimePower.center(missile.target).m_82546_(missile.at).m_82541_();
    missile.velocity = missile.velocity.m_165921_(want, 0.20).m_82541_();
    Vec3 next = missile.at.m_82549_(missile.velocity.m_82490_(0.85));
    BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(missile.at, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
    if (block.m_6662_() != HitResult.Type.MISS) {
      UltronNetwork.effect(player, 7, block.m_82450_(), block.m_82450_(), 16);
      missile.age = 999;
      return;
    }
    // A hit is either the step segment crossing the target's box grown by 0.25, or the end point
    // landing inside it. Damage is 6 to players and 12 to others.
    if (missile.target.m_20191_().m_82400_(0.25).m_82371_(missile.at, next).isPresent() || missile.target.m_20191_().m_82400_(0.25).m_82390_(next)) {
      missile.target.m_6469_(player.m_269291_().m_269104_(player, player), missile.target instanceof ServerPlayer ? 6 : 12);
      UltronNetwork.effect(player, 7, next, next, 20);
      missile.age = 999;
    } else {
      UltronNetwork.effect(player, 9, missile.at, next, 10);
      missile.at = next;
    }
  }

  /**
   * Returns 1 on success and 0 otherwise. visage, lock and directive run before the cooldown,
   * channel and vent gates, so they work while venting or channelling.
   */
  public static int cast(ServerPlayer player, String action) {
    setup(player);
    if (!ACTIONS.contains(action) || !ready(player) || !trained(player, action)) return 0;
    CompoundTag data = data(player);
    if (action.equals("visage")) { data.m_128379_("mask", !data.m_128471_("mask")); sync(player); return 1; }
    if (action.equals("lock")) {
      // Sneaking clears the mark and the selection instead of setting one.
      if (player.m_6144_()) { data.m_128473_("mark"); data.m_128473_("mark_until"); data.m_128473_("selected"); ShowtimePower.tell(player, "Network lock cleared."); return 1; }
      UltronConstruct unit = aimUnit(player, 32);
      // An owned unit on the 32-block look ray takes priority over marking a living target.
      if (unit != null) { data.m_128362_("selected", unit.m_20148_()); UltronNetwork.effect(player, 3, unit.m_20182_(), unit.m_20182_().m_82520_(0, unit.m_20206_(), 0), 24); ShowtimePower.tell(player, "Network lock: " + unit.m_7755_().getString()); return 1; }
      LivingEntity target = ShowtimePower.aim(player, 40, 0.4);
      if (target == null) return 0;
      // A mark lasts 400 ticks, and marked also enforces its 64-block range.
      data.m_128362_("mark", target.m_20148_()); data.m_128356_("mark_until", now(player) + 400);
      UltronNetwork.effect(player, 3, target.m_20182_(), target.m_20182_().m_82520_(0, target.m_20206_(), 0), 30);
      return 1;
    }
    if (action.equals("directive")) {
      // Sneaking turns the directive key into a recall.
      if (player.m_6144_()) return UltronRecall.recall(player);
      // Cycles 0 escort, 1 hold, 2 assault, and stores the player's current position as the guard
      // point on every press.
      int next = (data.m_128451_("directive") + 1) % 3;
      data.m_128405_("directive", next);
      data.m_128347_("guard_x", player.m_20185_()); data.m_128347_("guard_y", player.m_20186_()); data.m_128347_("guard_z", player.m_20189_());
      ShowtimePower.tell(player, "Legion directive: " + new String[]{"Escort: follow and screen nearby hostiles.", "Hold: defend this location.", "Assault: pursue your marked enemy."}[next]);
      return 1;
    }
    // Cooldowns are stored as absolute tick deadlines under "cd_" + action. Only one channel may
    // be open at a time.
    if (data.m_128454_("cd_" + action) > now(player) || CHANNELS.containsKey(player.m_20148_())) return 0;
    if (data.m_128454_("vent_until") > now(player) && !action.equals("vent")) { ShowtimePower.tell(player, "Cooling manifold open. Weapons are offline."); return 0; }
    if (action.equals("kernel") || action.equals("fabricate")) {
      // Kernel maps to kind 0, sneak-fabricate to a standby body (2), and plain fabricate to a
      // sentry (1). The 30-tick cooldown is set only after a successful build.
      int kind = action.equals("kernel") ? 0 : player.m_6144_() ? 2 : 1;
      int result = build(player, kind); if (result > 0) ShowtimePower.cooldown(player, data, action, 30); return result;
    }
    if (action.equals("vent")) {
      // A voluntary vent lasts 60 ticks, ends any overclock, and applies a 60-tick effect at
      // amplifier 1.
      data.m_128356_("vent_until", now(player) + 60); data.m_128473_("clock_until"); ShowtimePower.cooldown(player, data, action, 120);
      player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
      sound(player, SoundEvents.f_11937_, 0.7F);
      return 1;
    }
    if (action.equals("transfer")) {
      // An aimed unit is used only if it is a standby body. Otherwise the selection is tried.
      UltronConstruct target = aimUnit(player, 64);
      if (target == null || target.kind() != 2) target = selected(player);
      // Funds are checked here and again when the 30-tick channel completes.
      if (temporary(player) || !transferReady(player, target) || !funds(player, 35)) { ShowtimePower.tell(player, "Select a booted standby body inside your Kernel's 128-block network. Need 35 Reactor."); return 0; }
      begin(player, action, target, 30); return 1;
    }
    if (action.equals("reforge")) {
      UltronConstruct shell = selected(player);
      // A selected shell farther than 12 blocks is left out and not healed.
      if (shell != null && player.m_20280_(shell) > 144) shell = null;
      // Requires standing on ground and no damage in the last 60 ticks (hurt_at is set by hurt).
      // Materials are only previewed here and are consumed when the channel completes.
      if (!player.m_20096_() || data.m_128454_("hurt_at") + 60 > now(player) || !funds(player, 30) || !materials(player, 4, 1, 0, false)) {
        ShowtimePower.tell(player, "Field repair needs quiet ground, 30 Reactor, four iron and one redstone.");
        return 0;
      }
      begin(player, action, shell, 60); return 1;
    }
    // Only beam, salvo, pulse and overclock reach this line, so 30 is overclock's cost.
    int cost = action.equals("beam") ? 14 : action.equals("salvo") ? 40 : action.equals("pulse") ? 60 : 30;
    if (!funds(player, cost)) { ShowtimePower.tell(player, "Reactor charge insufficient. Withdraw the legion and let it recover."); return 0; }
    if (action.equals("pulse")) { begin(player, action, null, 30); return 1; }
    if (action.equals("overclock")) {
      // While overclocked, each second update cools by 1 and then adds 8. Starting from 0 plus
      // this cast's 8, heat reaches 78 after the 10-second window.
      pay(player, 30, 8); data.m_128356_("clock_until", now(player) + 200); ShowtimePower.cooldown(player, data, action, 500);
      sound(player, SoundEvents.f_12376_, 0.8F); sync(player); return 1;
    }
    if (action.equals("salvo")) {
      // A marked target in line of sight is preferred. Otherwise the player aims within 40 blocks
      // at tolerance 0.6.
      LivingEntity target = marked(player); if (target == null || !player.m_142582_(target)) target = ShowtimePower.aim(player, 40, 0.6);
      if (target == null) return 0;
      pay(player, 40, 24);
      // Launches three missiles at delays of 0, 12 and 24 ticks.
      for (int i = 0; i < 3; ++i) MISSILES.add(new Missile(player, target, i));
      data.m_128356_("salvo_until", now(player) + 30); sync(player); ShowtimePower.cooldown(player, data, action, 160);
      sound(player, SoundEvents.f_11932_, 0.6F); return 1;
    }
    if (action.equals("beam")) {
      // Uses a tighter aim (0.18) than salvo. Without a target, the beam ends at NovaService.aim
      // and is charged anyway.
      LivingEntity target = ShowtimePower.aim(player, 36, 0.18);
      Vec3 end = target == null ? NovaService.aim(player, 36) : ShowtimePower.center(target);
      pay(player, 14, 7);
      // Damage is 10 to players and 22 to others, or 13 and 30 with alloy. Cooldown is 18 ticks,
      // or 12 while overclocked.
      if (target != null) target.m_6469_(player.m_269291_().m_269104_(player, player), target instanceof ServerPlayer ? (trained(player, "alloy") ? 13 : 10) : (trained(player, "alloy") ? 30 : 22));
      UltronNetwork.effect(player, 1, PowerplexService.hand(player, 1), end, 10);
      data.m_128356_("beam_until", now(player) + 8); sync(player); ShowtimePower.cooldown(player, data, action, overclocked(player) ? 12 : 18);
      sound(player, SoundEvents.f_11738_, 1.7F); return 1;
    }
    return 0;
  }

  /**
   * Counts come from the registry and include unloaded chunks. Core link reports whether a booted
   * Kernel is within 128 blocks.
   */
  static String status(ServerPlayer player) {
    UltronWorld world = UltronWorld.get(player.f_8924_);
    return "Ultron network: " + world.count(player.m_20148_(), 0) + " Kernel / " + world.count(player.m_20148_(), 1) + " sentries / " + world.count(player.m_20148_(), 2)
        + " standby bodies. Counts include unloaded chunks. Core link: " + (core(player, 128) != null ? "online" : "offline") + ". Sneak-Fabricate builds a standby body.";
  }

  /**
   * Mirrors heat, rounded, into the holder's "heat" bar when one exists. All flags are zero while
   * not ready. Example: overclocked and firing a beam gives 1 | 16 = 17.
   */
  static void sync(ServerPlayer player) {
    CompoundTag data = data(player);
    IPowerHolder holder = holder(player);
    if (holder != null && holder.getEnergyBars().get("heat") != null) holder.getEnergyBars().get("heat").set(Math.round(data.m_128457_("heat")));
    // State bits: 1 overclock, 2 channelling, 4 venting, 8 salvo, 16 beam
    int flags = ready(player) ? (overclocked(player) ? 1 : 0) | (CHANNELS.containsKey(player.m_20148_()) ? 2 : 0) | (data.m_128454_("vent_until") > now(player) ? 4 : 0) | (data.m_128454_("salvo_until") > now(player) ? 8 : 0) | (data.m_128454_("beam_until") > now(player) ? 16 : 0) : 0;
    // The sentry count comes from the registry, so unloaded sentries are included.
    UltronNetwork.sync(player, new UltronNetwork.State(player.m_20148_(), data.m_128471_("mask"), Math.round(data.m_128457_("heat")), flags, (int) UltronWorld.get(player.f_8924_).count(player.m_20148_(), 1), data.m_128451_("directive")));
  }

  /**
   * Players with neither a holder nor the tag are ignored. A player who still has data but is not
   * ready is cleaned up without retiring sentries.
   */
  static void update(ServerPlayer player) {
    if (holder(player) == null && !player.getPersistentData().m_128441_(TAG)) return;
    setup(player);
    if (!ready(player)) { cleanup(player, false); return; }
    CompoundTag data = data(player);
    // Hitting 100 heat outside a vent forces an 80-tick vent, longer than the voluntary 60. It
    // also ends overclock and silently drops any channel.
    if (data.m_128457_("heat") >= 100 && data.m_128454_("vent_until") <= now(player)) {
      data.m_128356_("vent_until", now(player) + 80); data.m_128473_("clock_until"); cancel(player, false);
      ShowtimePower.tell(player, "THERMAL LIMIT. Manifold venting."); sound(player, SoundEvents.f_11937_, 0.5F);
    }
    // Runs once per 20 player ticks. Cooling is 24 while venting, 1 while overclocked and 6
    // otherwise. Example: three loaded sentries, idle near a Kernel, give -3 + 9 = +6 charge per
    // second.
    if (player.f_19797_ % 20 == 0) {
      EnergyBar bar = bar(player);
      boolean vent = data.m_128454_("vent_until") > now(player);
      data.m_128350_("heat", Math.max(0, data.m_128457_("heat") - (vent ? 24 : overclocked(player) ? 1 : 6)));
      if (overclocked(player)) data.m_128350_("heat", Math.min(100, data.m_128457_("heat") + 8));
      int drain = units(player, 1).size();
      // During a brownout, sentries cost nothing.
      if (data.m_128454_("brownout_until") > now(player)) drain = 0;
      // If charge cannot cover the drain, a 100-tick brownout starts and that second's drain is
      // skipped.
      if (bar.get() < drain) {
        data.m_128356_("brownout_until", now(player) + 100); drain = 0;
        ShowtimePower.tell(player, "Legion brownout: sentries recovering for five seconds.");
      }
      bar.add(-drain);
      // Passive regen needs 40 ticks since the last pay and no open channel. It is 9 with a Kernel
      // within 8 blocks and 5 otherwise.
      if (data.m_128454_("fired_at") + 40 <= now(player) && !CHANNELS.containsKey(player.m_20148_()))
        bar.add(core(player, 8) != null ? 9 : 5);
      FlightHandler flight = ((PalladiumPlayerExtension) player).palladium$getFlightHandler();
      // Active flight costs 5 charge per second.
      if (trained(player, "flight") && flight.getFlightType().isNotNull()) bar.add(-5);
    }
    // Runs every tick, but modifiers only touches attributes whose value changed.
    modifiers(player, true);
    // Syncs every 10 ticks and shows the vent plume while venting.
    if (player.f_19797_ % 10 == 0) { sync(player); if (data.m_128454_("vent_until") > now(player)) UltronNetwork.effect(player, 7, player.m_20182_().m_82520_(0, 1, 0), player.m_20182_().m_82520_(0, 2, 0), 16); }
  }

  @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
    // Uses only the END phase and server-side players, so update runs once per player tick.
    if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) update(player);
  }

  @SubscribeEvent public static void server(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // Sentry expiry is checked once per 20 ticks of the game time read from m_129783_.
    if (server != null && server.m_129783_().m_46467_() % 20 == 0) UltronWorld.get(server).expireSentries(server.m_129783_().m_46467_());
    // Iterates copies because updateChannel and missile can change the collections. The contains
    // check skips a missile removed earlier in the same pass.
    for (Channel channel : new ArrayList<>(CHANNELS.values())) updateChannel(channel);
    for (Missile missile : new ArrayList<>(MISSILES)) if (MISSILES.contains(missile)) missile(missile);
    // Finished missiles (age 999) and any over 70 are dropped here.
    MISSILES.removeIf(missile -> missile.age > 70);
  }

  /**
   * Runs at LOW priority on positive damage to holders. It stamps hurt_at, which blocks reforge
   * for 60 ticks. A hit of 4 or more cancels a channel. While venting, damage without the
   * f_268738_ tag is raised by 20%.
   */
  @SubscribeEvent(priority = EventPriority.LOW) public static void hurt(LivingHurtEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || holder(player) == null || event.isCanceled() || event.getAmount() <= 0) return;
    data(player).m_128356_("hurt_at", now(player));
    if (event.getAmount() >= 4) cancel(player, true);
    if (ready(player) && data(player).m_128454_("vent_until") > now(player) && !event.getSource().m_269533_(DamageTypeTags.f_268738_)) event.setAmount(event.getAmount() * 1.2F);
  }

  /**
   * HIGHEST priority lets a restore cancel the event before death runs its cleanup, which skips
   * cancelled events. Every listed exclusion, an active backup_at cooldown, under 80 charge, or no
   * booted Kernel within 96 blocks leaves the death untouched.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST) public static void backup(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled() || holder(player) == null || temporary(player) || !trained(player, "backup") || player.m_5833_()
        || event.getSource().m_269533_(DamageTypeTags.f_268738_) || event.getSource().m_269533_(DamageTypeTags.f_268437_)
        || DeadmanService.controlled(player) || DeadmanService.possessing(player) || StarroService.controlled(player) || NegativeManService.projecting(player) || CompressService.captured(player)
        || data(player).m_128454_("backup_at") > now(player) || !funds(player, 80) || core(player, 96) == null) return;
    // Picks the nearest booted body with at least 12 health within 96 blocks whose position is
    // safe for the player.
    UltronConstruct body = units(player, 2).stream().filter(candidate -> candidate.boot() == 0 && candidate.m_21223_() >= 12 && player.m_20280_(candidate) <= 96 * 96 && safe(player, candidate.m_20182_()))
        .min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    if (body == null) return;
    Vec3 mind = player.m_20182_(), shellPos = body.m_20182_();
    // The body is consumed: it is removed from the registry and from the world, and the player's
    // channel and missiles are dropped.
    UltronWorld.get(player.f_8924_).remove(body.m_20148_()); body.m_146870_(); cancel(player, false);
    MISSILES.removeIf(missile -> missile.owner == player);
    // 95 heat pushes the player near the thermal limit. backup_at sets a 2400-tick cooldown, and
    // an 80-tick vent also starts.
    pay(player, 80, 95);
    data(player).m_128356_("backup_at", now(player) + 2400); data(player).m_128356_("vent_until", now(player) + 80);
    event.setCanceled(true);
    // Health becomes the larger of 12 and 30% of max. Example: max 60 gives 18. f_19802_ is set to
    // 20 before the teleport into the body's spot.
    player.m_8127_(); player.m_21153_(Math.max(12, player.m_21233_() * 0.3F)); player.f_19802_ = 20; player.m_7311_(0);
    player.f_19789_ = 0; player.m_20256_(Vec3.f_82478_); player.f_8906_.m_9774_(shellPos.f_82479_, shellPos.f_82480_, shellPos.f_82481_, player.m_146908_(), player.m_146909_());
    UltronNetwork.effect(player, 6, mind.m_82520_(0, 1, 0), shellPos.m_82520_(0, 1, 0), 30);
    ShowtimePower.tell(player, "CONSCIOUSNESS RESTORED. Backup chassis consumed. Kernel recovery: two minutes.");
  }

  /**
   * Shared teardown. A cancelled channel still sets its kind's 40-tick cooldown. Sentries are
   * retired only when retire is true.
   */
  public static void cleanup(ServerPlayer player, boolean retire) {
    cancel(player, false);
    MISSILES.removeIf(missile -> missile.owner == player);
    CompoundTag data = data(player); for (String key : List.of("clock_until", "channel_until", "beam_until", "salvo_until", "vent_until")) data.m_128473_(key);
    modifiers(player, false);
    if (retire) UltronRecall.retireSentries(player);
  }

  @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG)) cleanup(player, true); }

  @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG)) cleanup(player, false); }

  /**
   * Runs at normal priority, after backup. A restored death was already cancelled and is skipped.
   */
  @SubscribeEvent public static void death(LivingDeathEvent event) { if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player && player.getPersistentData().m_128441_(TAG)) cleanup(player, true); }

  /**
   * Carries the power's data to the respawned player minus the five timer keys. Heat, cooldowns,
   * marks and the selection are carried over.
   */
  @SubscribeEvent public static void clone(PlayerEvent.Clone event) {
    CompoundTag data = event.getOriginal().getPersistentData().m_128469_(TAG).m_6426_();
    for (String key : List.of("clock_until", "channel_until", "beam_until", "salvo_until", "vent_until")) data.m_128473_(key);
    event.getEntity().getPersistentData().m_128365_(TAG, data);
  }

  /**
   * Cleans up each online player with data, retiring sentries, then empties both in-memory
   * collections.
   */
  @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
    for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) if (player.getPersistentData().m_128441_(TAG)) cleanup(player, true);
    CHANNELS.clear(); MISSILES.clear();
  }

  @SubscribeEvent public static void commands(RegisterCommandsEvent event) {
    // The bare /ultron command prints status plus usage help.
    var builder = Commands.m_82127_("ultron").executes(context -> {
      ServerPlayer player = context.getSource().m_81375_();
      ShowtimePower.tell(player, status(player) + " /ultron recall retrieves sentries from any dimension; sneak-use Legion Directive to recall. /ultron status lists coordinates; /ultron dismantle scraps a looked-at owned unit.");
      return 1;
    });
    // Adds one subcommand per whitelisted action, each routed through cast.
    for (String action : ACTIONS) builder.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
    builder.then(Commands.m_82127_("recall").executes(context -> UltronRecall.recall(context.getSource().m_81375_())));
    builder.then(Commands.m_82127_("status").executes(context -> {
      ServerPlayer player = context.getSource().m_81375_();
      player.m_213846_(Component.m_237113_(status(player)));
      // Lists each owned node as kind label, dimension, block position and id. The label is picked
      // by kind index 0..2.
      for (UltronWorld.Node node : UltronWorld.get(player.f_8924_).owned(player.m_20148_()))
        player.m_213846_(Component.m_237113_((new String[]{"Kernel", "Sentry", "Chassis"})[node.kind()] + " / " + node.dimension() + " / " + BlockPos.m_274446_(node.position()).m_123344_() + " / " + node.id()));
      return 1;
    }));
    builder.then(Commands.m_82127_("dismantle").executes(context -> {
      ServerPlayer player = context.getSource().m_81375_();
      // Dismantle targets an owned unit on an 8-block look ray.
      return dismantle(player, aimUnit(player, 8));
    }));
    // Retires by UUID only for the owner. The node leaves the registry at once, and a loaded
    // entity is removed. No refund is given.
    builder.then(Commands.m_82127_("retire").then(Commands.m_82129_("unit", UuidArgument.m_113850_()).executes(context -> {
      ServerPlayer player = context.getSource().m_81375_();
      UUID id = UuidArgument.m_113853_(context, "unit");
      UltronWorld world = UltronWorld.get(player.f_8924_);
      UltronWorld.Node node = world.nodes.get(id);
      if (node == null || !node.owner().equals(player.m_20148_())) return 0;
      world.remove(id);
      UltronConstruct loaded = UltronRecall.loaded(player, id);
      if (loaded != null) loaded.m_146870_();
      ShowtimePower.tell(player, "Unit retired. Unloaded constructs dissolve when their chunk loads; no materials refunded.");
      return 1;
    })));
    event.getDispatcher().register(builder);
  }

  /**
   * Mutable per-tick missile state. delay staggers the launch, and age counts ticks of flight.
   */
  static final class Missile {
    final ServerPlayer owner; final LivingEntity target; Vec3 at; Vec3 velocity; int age; int delay;
    /**
     * The offset factor (i - 1) is -1, 0 or 1 along a sideways vector built from yaw. This spreads
     * the three spawn points 0.35 apart, 0.25 above the hand, and splays their normalised
     * velocities by 0.25 with a 0.1 upward tilt.
     */
    Missile(ServerPlayer owner, LivingEntity target, int i) {this.owner = owner; this.target = target; this.delay = i * 12; double yaw = Math.toRadians(owner.m_146908_()); Vec3 right = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw)); at = PowerplexService.hand(owner, 1).m_82549_(right.m_82490_((i - 1) * 0.35)).m_82520_(0, 0.25, 0); velocity = owner.m_20154_().m_82549_(right.m_82490_((i - 1) * 0.25)).m_82520_(0, 0.1, 0).m_82541_();}
  }

  /**
   * start anchors the 1.5-block movement limit, and until is the absolute tick at which the
   * channel resolves.
   */
  record Channel(ServerPlayer owner, String kind, UUID target, Vec3 start, long until) {}
}
