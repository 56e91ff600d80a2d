/*
 * Lets a player take one power from a nearby player or mob and use it for a limited time. A touch
 * phase builds over player ticks while the thief keeps contact. It then installs a
 * RoguePowerHolder built from the target's holder on the thief and locks that power on the target
 * for a few seconds. All live state sits in static maps keyed by UUID: touches, echoes and choices
 * by thief, locks and immunity by target. These maps are shared by the command entry point cast,
 * the per-player tick handler and lifecycle events that tear echoes down through end(). A touch
 * goes begin, then player() ticks, then complete or cancel; an echo is removed in end(), which
 * restores the thief's saved recovery snapshot.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.milator.client.RogueClient;
import net.threetag.palladium.condition.Condition;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerHandler;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.energybar.EnergyBar;
import net.threetag.palladium.util.property.PalladiumProperties;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs")
public final class RogueService {
	/**
	 * Id of the thief's own power. holder() looks it up, and options() excludes it so it can never
	 * be borrowed.
	 */
	public static final ResourceLocation POWER = new ResourceLocation("sbs", "rogue");
	/**
	 * Echo lifetimes in ticks: 1800 / 20 = 90 s, and 2400 = 120 s when "hold_on" is unlocked,
	 * matching the /rogue help text.
	 */
	public static final int BASE_ECHO_TICKS = 1800;
	public static final int TRAINED_ECHO_TICKS = 2400;
	/**
	 * Persistent-data key for the recovery snapshot. complete() writes it and end() removes it, so
	 * if it is still present at login, login() restores it.
	 */
	static final String RECOVERY = "sbs_rogue_recovery";
	/**
	 * A fixed modifier UUID lets begin() remove any existing slow before adding it, so the slow
	 * never stacks, and lets cancel() remove it without keeping a reference.
	 */
	static final UUID TOUCH_SPEED = UUID.fromString("036dabaa-0c3a-4eb3-9d6f-93d241517021");
	/**
	 * In-progress touches keyed by thief UUID; at most one per thief, because begin() refuses when
	 * an entry exists.
	 */
	static final Map<UUID, Touch> touches = new HashMap<>();
	/**
	 * Active borrowed powers keyed by thief UUID; begin() refuses while one exists, so a thief
	 * holds at most one.
	 */
	static final Map<UUID, Echo> echoes = new HashMap<>();
	/**
	 * Suppressed powers keyed by target UUID. While a target is locked, eligible() rejects it, so
	 * it cannot be touched by anyone.
	 */
	static final Map<UUID, Lock> locks = new HashMap<>();
	/**
	 * Game time until which a target UUID cannot be touched again; complete() sets it to now + 800
	 * ticks (40 s).
	 */
	static final Map<UUID, Long> immunity = new HashMap<>();

	/**
	 * One contact attempt. ticks counts successful contact ticks toward completion, and source is
	 * the target holder chosen at begin() that must stay the choice every tick.
	 */
	static final class Touch {
		final ServerPlayer owner;
		final LivingEntity target;
		final IPowerHolder source;
		int ticks;
		long input;
		/**
		 * True when started by /rogue cast touch, which lets the touch continue without the touch
		 * ability being held.
		 */
		boolean command;

		Touch(ServerPlayer owner, LivingEntity target, IPowerHolder source, boolean command) {
			this.owner = owner;
			this.target = target;
			this.source = source;
			this.command = command;
			this.input = now(owner);
		}
	}

	/**
	 * A borrowed power on its owner. until is an absolute game time, and holder is filled in by
	 * complete() after the constructor runs.
	 */
	public static final class Echo {
		final ServerPlayer owner;
		final UUID target;
		final ResourceLocation power;
		final int stockpileGeneration;
		final long until;
		final CompoundTag recovery;
		RoguePowerHolder holder;
		/**
		 * Unlocked key-driven ability ids of the borrowed holder, sorted so cycling order is
		 * stable; cursor indexes into it.
		 */
		final List<String> moves = new ArrayList<>();
		int cursor;
		boolean held;

		Echo(ServerPlayer owner, LivingEntity target, ResourceLocation power, int lifetime) {
			this.owner = owner;
			this.target = target.m_20148_();
			this.power = power;
			// Only a One For All power taken from a player carries that player's generation; every
			// other echo reports 1.
			this.stockpileGeneration = power.equals(OneForAllService.POWER) && target instanceof ServerPlayer player ? OneForAllService.generation(player) : 1;
			this.until = now(owner) + lifetime;
			// The snapshot is taken in the constructor, before complete() calls
			// RogueNativeState.prepare, so it holds the thief's state from before borrowing.
			this.recovery = RogueNativeState.recovery(owner, power);
		}

		/**
		 * floorMod keeps the ever-growing cursor in range: with 3 moves, cursor 5 selects index 2.
		 * Returns "" when no key-driven moves exist.
		 */
		String move() {
			return moves.isEmpty() ? "" : moves.get(Math.floorMod(cursor, moves.size()));
		}
	}

	/**
	 * Suppression of one power on a target; owner lets end() drop only the locks that thief
	 * created.
	 */
	record Lock(UUID owner, ResourceLocation power, long until) {
	}

	/**
	 * Preferred power picked by "read" for one target, valid until the stored game time (200 ticks
	 * after reading).
	 */
	record Choice(UUID target, ResourceLocation power, long until) {
	}

	static final Map<UUID, Choice> choices = new HashMap<>();

	/**
	 * The single clock for every map here. server() reads the same level's time, so lock and
	 * immunity expiry agree with tick checks.
	 */
	public static long now(ServerPlayer player) {
		return player.f_8924_.m_129783_().m_46467_();
	}

	/**
	 * Returns null when Dampening blocks this power or the player has no handler or holder; every
	 * caller treats null as untrained.
	 */
	public static IPowerHolder holder(ServerPlayer player) {
		if (Dampening.blocked(player, POWER)) {
			return null;
		}
		return PowerManager.getPowerHandler(player).map(handler -> handler.getPowerHolders().get(POWER)).orElse(null);
	}

	/**
	 * Creates the sub-tag on first use so later reads and writes always target the same stored
	 * compound.
	 */
	static CompoundTag data(ServerPlayer player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128441_("sbs_rogue")) root.m_128365_("sbs_rogue", new CompoundTag());
		return root.m_128469_("sbs_rogue");
	}

	/**
	 * An ability counts as trained only if it is unlocked in the player's own, non-dampened
	 * holder.
	 */
	static boolean trained(ServerPlayer player, String id) {
		IPowerHolder holder = holder(player);
		AbilityInstance instance = holder == null ? null : holder.getAbilities().get(id);
		return instance != null && instance.isUnlocked();
	}

	/**
	 * Checks that the player is alive and not under another service's control, capture, lock or
	 * autopilot.
	 */
	static boolean free(ServerPlayer player) {
		return player.m_6084_() && !player.m_5833_()
				&& !DeadmanService.controlled(player) && !DeadmanService.possessing(player)
				&& !CompressService.captured(player) && !StarroService.controlled(player)
				&& !ManchesterService.locked(player) && !CyborgService.autopilot(player);
	}

	static boolean ready(ServerPlayer player) {
		return free(player) && holder(player) != null;
	}

	/**
	 * On the server this is true only when the entity is the echo's owner and the power matches.
	 * On the client side it defers to RogueClient through DistExecutor.
	 */
	public static boolean borrows(LivingEntity entity, ResourceLocation power) {
		if (entity.m_9236_().f_46443_) {
			return DistExecutor.unsafeRunForDist(() -> () -> RogueClient.borrows(entity, power), () -> () -> false);
		}
		Echo echo = echoes.get(entity.m_20148_());
		return echo != null && echo.owner == entity && echo.power.equals(power);
	}

	/**
	 * Returns -1 unless the current echo is One For All.
	 */
	public static int stockpileGeneration(ServerPlayer player) {
		Echo echo = echoes.get(player.m_20148_());
		return echo != null && echo.power.equals(OneForAllService.POWER) ? echo.stockpileGeneration : -1;
	}

	/** Whether a move of a borrowed power may be used; some moves of this mod's powers are off limits. */
	public static boolean safeMove(ResourceLocation power, String move) {
		// Powers outside the "sbs" namespace have no blocked moves.
		if (!power.m_135827_().equals("sbs")) return true;
		// For example, ("sbs:deadman", "possess") gives false, while any move of "sbs:compress" or
		// of an unlisted sbs power gives true.
		return switch (power.m_135815_()) {
			case "ultron" -> !Set.of("kernel", "fabricate", "transfer", "backup").contains(move);
			case "one_for_all" -> !Set.of("transfer", "inherit", "pass", "torch").contains(move);
			case "compress" -> true;
			case "deadman" -> !Set.of("possess", "inventory").contains(move);
			case "glide" -> !Set.of("anchor", "architect").contains(move);
			case "raven" -> !Set.of("gate", "hell", "challenge", "realm").contains(move);
			default -> true;
		};
	}

	/**
	 * A lock counts only while its end time is strictly after the server's current time. With no
	 * server it is false, even before server() purges the lock.
	 */
	public static boolean suppressed(LivingEntity entity, ResourceLocation power) {
		if (entity.m_9236_().f_46443_) return DistExecutor.unsafeRunForDist(() -> () -> RogueClient.suppressed(entity, power), () -> () -> false);
		Lock lock = locks.get(entity.m_20148_());
		return lock != null && lock.power.equals(power) && entity.m_9236_().m_7654_() != null && lock.until > entity.m_9236_().m_7654_().m_129783_().m_46467_();
	}

	/** Adds the borrowed power to the given ids without modifying the given collection. */
	public static Collection<ResourceLocation> visibleIds(LivingEntity entity, Collection<ResourceLocation> base) {
		ResourceLocation borrowed;
		if (entity.m_9236_().f_46443_) {
			borrowed = DistExecutor.unsafeRunForDist(() -> () -> RogueClient.power(entity.m_20148_()), () -> () -> null);
		} else {
			Echo echo = echoes.get(entity.m_20148_());
			borrowed = echo != null && echo.owner == entity ? echo.power : null;
		}
		// Returns the same instance when there is nothing to add or the power is already listed.
		// Otherwise the borrowed id is appended last to a new list.
		if (borrowed == null || base.contains(borrowed)) return base;
		List<ResourceLocation> combined = new ArrayList<>(base);
		combined.add(borrowed);
		return combined;
	}

	/**
	 * Lists which target holders can be borrowed, sorted by id string so index 0 and read's
	 * cycling order are stable between calls. Returns an empty list when the target has no power
	 * handler.
	 */
	static List<IPowerHolder> options(ServerPlayer thief, LivingEntity target) {
		List<ResourceLocation> own = PalladiumProperties.SUPERPOWER_IDS.get(thief);
		List<ResourceLocation> targetSuperpowers = PalladiumProperties.SUPERPOWER_IDS.get(target);
		return PowerManager.getPowerHandler(target).map(handler -> handler.getPowerHolders().values().stream()
				.filter(holder -> {
					ResourceLocation id = holder.getPower().getId();
					// A power qualifies only if all of these hold: the target lists it as a
					// superpower, it is not this power or a peacemaker_ one, and sbs powers are in
					// the random pool. It must also be one the thief lacks, not itself a borrowed
					// or Rogue holder, and not dampened on the target.
					return !id.equals(POWER) && !id.m_135815_().startsWith("peacemaker_") && targetSuperpowers.contains(id)
							&& (!id.m_135827_().equals("sbs") || ServerPowerRules.RANDOM_POOL.contains(id))
							&& !own.contains(id)
							&& !(holder instanceof BorrowedPowerHolder)
							&& !(holder instanceof RoguePowerHolder)
							&& !Dampening.blocked(target, id);
				})
				.sorted(Comparator.comparing(holder -> holder.getPower().getId().toString()))
				.toList()).orElse(List.of());
	}

	/**
	 * Rejects self, dead, removed or locked targets, targets in another level and armor stands.
	 * Also rejects targets controlled by Deadman and targets immune after a recent theft.
	 */
	static boolean eligible(ServerPlayer thief, LivingEntity target) {
		if (target == thief || !target.m_6084_() || target.m_213877_() || target.m_5833_()
				|| target.m_9236_() != thief.m_9236_() || target instanceof ArmorStand || DeadmanService.controlled(target)
				|| locks.containsKey(target.m_20148_()) || immunity.getOrDefault(target.m_20148_(), 0L) > now(thief)) return false;
		// Player targets also need the listed game-mode and server checks and the m_7099_ check
		// against the thief, plus none of the other services' special states.
		if (target instanceof ServerPlayer targetPlayer) {
			return !targetPlayer.m_7500_() && targetPlayer.f_8924_.m_129799_() && thief.m_7099_(targetPlayer)
					&& !DeadmanGhost.active(targetPlayer) && !NegativeManService.projecting(targetPlayer)
					&& !StarroService.controlled(targetPlayer) && !CompressService.captured(targetPlayer) && !StatueService.active(targetPlayer);
		}
		// Among non-player entities, only mobs can be touched.
		return target instanceof Mob;
	}

	/**
	 * Returns the nearest living entity, other than the player, whose slightly grown box the view
	 * ray crosses within range. Returns null if there is none.
	 */
	static LivingEntity aim(ServerPlayer player, double range) {
		Vec3 start = player.m_146892_();
		Vec3 end = start.m_82549_(player.m_20154_().m_82490_(range));
		BlockHitResult block = player.m_9236_().m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		// Clipping the ray at the first solid block keeps entities behind walls from being picked.
		if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();
		LivingEntity result = null;
		// Squared distance to the nearest hit so far
		double distance = start.m_82557_(end) + 0.001;
		// The 0.001 margin above lets a box hit exactly at the clipped end still count. The search
		// box is grown by 0.5 so thin entities near the ray are still tested.
		for (LivingEntity entity : player.m_9236_().m_6443_(LivingEntity.class, new AABB(start, end).m_82400_(0.5),
				candidate -> candidate != player && candidate.m_6084_())) {
			Optional<Vec3> hit = entity.m_20191_().m_82400_(0.12).m_82371_(start, end);
			if (hit.isPresent() && start.m_82557_(hit.get()) < distance) {
				result = entity;
				distance = start.m_82557_(hit.get());
			}
		}
		return result;
	}

	/**
	 * An unexpired read choice for this exact target wins if that power is still an option.
	 * Otherwise the first sorted option is used, or null if there are none.
	 */
	static IPowerHolder choose(ServerPlayer thief, LivingEntity target) {
		List<IPowerHolder> available = options(thief, target);
		Choice choice = choices.get(thief.m_20148_());
		if (choice != null && choice.until > now(thief) && choice.target.equals(target.m_20148_())) {
			for (IPowerHolder holder : available) if (holder.getPower().getId().equals(choice.power)) return holder;
		}
		return available.isEmpty() ? null : available.get(0);
	}

	static void tell(ServerPlayer player, String text) {
		player.m_5661_(Component.m_237113_(text), true);
	}

	/**
	 * Fills Resolve to 100 once per player. The flag is set only when the bar exists, so a missing
	 * bar is retried on later calls.
	 */
	static void setup(ServerPlayer player) {
		IPowerHolder holder = holder(player);
		if (holder == null || data(player).m_128471_("initialized")) return;
		EnergyBar bar = (EnergyBar) holder.getEnergyBars().get("resolve");
		if (bar != null) {
			bar.set(100);
			data(player).m_128379_("initialized", true);
		}
	}

	/**
	 * Returns 1 when a touch starts and 0 otherwise. Requiring 50 Resolve but charging only 15
	 * here leaves at least 35 for complete(), and Resolve does not regenerate during a touch.
	 */
	public static int begin(ServerPlayer player, LivingEntity target, boolean command) {
		setup(player);
		// The touch_at check enforces the cooldown set after a success or a failed touch. An empty
		// main hand is required here and on every tick.
		if (!ready(player) || DeadmanGhost.active(player) || NegativeManService.projecting(player) || StatueService.active(player)
				|| GlideService.locked(player) || !trained(player, "touch") || echoes.containsKey(player.m_20148_())
				|| touches.containsKey(player.m_20148_()) || !player.m_21205_().m_41619_()
				|| data(player).m_128454_("touch_at") > now(player)
				|| !eligible(player, target) || player.m_20280_(target) > 9 || !player.m_142582_(target)) return 0;
		IPowerHolder selected = choose(player, target);
		if (selected == null) {
			tell(player, "No innate power to take. Equipment stays with its wearer.");
			return 0;
		}
		EnergyBar bar = (EnergyBar) holder(player).getEnergyBars().get("resolve");
		if (bar == null || bar.get() < 50) {
			tell(player, "You need 50 Resolve to hold a power.");
			return 0;
		}
		bar.add(-15);
		touches.put(player.m_20148_(), new Touch(player, target, selected, command));
		// Re-adding the modifier after removing it by the fixed UUID keeps a single 25% total
		// speed reduction while reaching.
		var speed = player.m_21051_(Attributes.f_22279_);
		speed.m_22120_(TOUCH_SPEED);
		speed.m_22118_(new AttributeModifier(TOUCH_SPEED, "Rogue reaching", -0.25, AttributeModifier.Operation.MULTIPLY_TOTAL));
		tell(player, "Keep contact. They can still move.");
		return 1;
	}

	/**
	 * Removes the slow even when no touch exists, so it is safe to call from end(). A failed touch
	 * adds a 60-tick (3 s) lockout, and the client display for both sides is cleared.
	 */
	static void cancel(ServerPlayer player, boolean failure) {
		Touch touch = touches.remove(player.m_20148_());
		player.m_21051_(Attributes.f_22279_).m_22120_(TOUCH_SPEED);
		if (touch != null) {
			if (failure) data(player).m_128356_("touch_at", now(player) + 60L);
			syncEmpty(player, touch.target.m_20148_());
		}
	}

	/**
	 * Order matters. The 35 Resolve is charged, then cancel() clears the touch and slow, then the
	 * Echo is built so the recovery snapshot predates prepare. That snapshot is persisted before
	 * any power state changes.
	 */
	static void complete(Touch touch) {
		ServerPlayer player = touch.owner;
		IPowerHolder source = touch.source;
		EnergyBar bar = (EnergyBar) holder(player).getEnergyBars().get("resolve");
		if (bar == null || bar.get() < 35) {
			cancel(player, true);
			return;
		}
		bar.add(-35);
		cancel(player, false);
		Echo echo = new Echo(player, touch.target, source.getPower().getId(), trained(player, "hold_on") ? TRAINED_ECHO_TICKS : BASE_ECHO_TICKS);
		player.getPersistentData().m_128365_(RECOVERY, echo.recovery.m_6426_());
		RogueNativeState.prepare(player, touch.target, echo.power);
		if (echo.power.equals(OneForAllService.POWER) && touch.target instanceof ServerPlayer targetPlayer) {
			// One For All borrowed from a player also inherits that player's cooldowns.
			OneForAllService.state(player).cooldowns.putAll(OneForAllService.state(targetPlayer).cooldowns);
		}
		echoes.put(player.m_20148_(), echo);
		PowerHandler handler = PowerManager.getPowerHandler(player).orElseThrow();
		// The holder starts from the thief's own saved NBT under this power id, replaces the
		// thief's holder, and then loads the source holder's NBT.
		echo.holder = new RoguePowerHolder(echo, source, handler.toNBT().m_128469_(echo.power.toString()));
		handler.setPowerHolder(source.getPower(), echo.holder);
		echo.holder.fromNBT(source.toNBT(false).m_6426_());
		for (AbilityInstance ability : echo.holder.getAbilities().values()) {
			ability.keyPressed = false;
			// Only unlocked abilities whose enabling conditions need a key become cycleable moves.
			// keyPressed is cleared so no held state arrives from the source.
			if (echo.holder.unlocked(ability.id) && ability.getConfiguration().getEnablingConditions().stream().anyMatch(Condition::needsKey)) {
				echo.moves.add(ability.id);
			}
		}
		echo.moves.sort(Comparator.naturalOrder());
		echo.holder.tick();
		// Carry the source's cooldowns over to the borrowed abilities.
		for (Map.Entry<String, AbilityInstance> entry : echo.holder.getAbilities().entrySet()) {
			AbilityInstance original = source.getAbilities().get(entry.getKey());
			if (original != null) {
				entry.getValue().cooldown = original.cooldown;
				entry.getValue().maxCooldown = original.maxCooldown;
			}
		}
		echo.holder.cap();
		// The victim's power is locked for 200 ticks (10 s) with deep_touch or 160 (8 s) without,
		// matching the message sent to player targets below.
		locks.put(touch.target.m_20148_(), new Lock(player.m_20148_(), echo.power, now(player) + (trained(player, "deep_touch") ? 200 : 160)));
		immunity.put(touch.target.m_20148_(), now(player) + 800L);
		for (AbilityInstance ability : source.getAbilities().values()) ability.keyPressed = false;
		// The next touch waits 1000 ticks with composure or 1200 without, before MutationService
		// adjusts it.
		data(player).m_128356_("touch_at", now(player) + MutationService.cooldown(player, trained(player, "composure") ? 1000L : 1200L));
		float original = touch.target.m_21223_();
		// Deals at most 2 and never takes health below 1. The thief heals by what was actually
		// lost, clamped to 0..2. For example, at 1.5 health the target takes 0.5 and the thief
		// heals 0.5; at 1 or less, neither happens.
		if (original > 1) touch.target.m_6469_(player.m_269291_().m_269104_(player, player), Math.min(2, original - 1));
		player.m_5634_(Math.max(0, Math.min(2, original - touch.target.m_21223_())));
		syncPowers(player);
		sync(echo);
		burst(player, echo.holder.getPower().getPrimaryColor().getRGB());
		tell(player, source.getPower().getName().getString() + " is in your hands. Cycle Memory; hold Borrowed Move.");
		if (touch.target instanceof ServerPlayer targetPlayer) {
			targetPlayer.m_5661_(Component.m_237113_("Rogue took "
					+ source.getPower().getName().getString() + ". It returns in "
					+ (trained(player, "deep_touch") ? 10 : 8) + " seconds. You can still move and fight."), false);
			RogueNetwork.to(targetPlayer, state(echo));
		}
	}

	/**
	 * Remaining echo and lock times are clamped at 0, progress is fixed at 100 for a finished
	 * echo, and "Passive echo" is shown when there is no key-driven move.
	 */
	static RogueNetwork.State state(Echo echo) {
		Lock lock = locks.get(echo.target);
		String key = echo.move();
		AbilityInstance ability = echo.holder.getAbilities().get(key);
		String name = ability == null ? "Passive echo" : ability.getConfiguration().getDisplayName().getString();
		return new RogueNetwork.State(echo.owner.m_20148_(), echo.target, echo.power.toString(),
				(int) Math.max(0, echo.until - now(echo.owner)), lock == null ? 0 : (int) Math.max(0, lock.until - now(echo.owner)),
				100, echo.holder.getPower().getPrimaryColor().getRGB(), key, name, new ArrayList<>(echo.holder.unlocked));
	}

	static void sync(Echo echo) {
		RogueNetwork.sync(echo.owner, state(echo));
	}

	/**
	 * Sends a blank state to the owner and, if found in any level, to the target player. The
	 * search stops at the first level that has the target.
	 */
	static void syncEmpty(ServerPlayer player, UUID target) {
		RogueNetwork.State empty = new RogueNetwork.State(player.m_20148_(), target, "", 0, 0, 0, 0x77D790, "", "", List.of());
		RogueNetwork.sync(player, empty);
		for (ServerLevel level : player.f_8924_.m_129785_()) {
			if (level.m_46003_(target) instanceof ServerPlayer targetPlayer) {
				RogueNetwork.to(targetPlayer, empty);
				break;
			}
		}
	}

	static void syncPowers(ServerPlayer player) {
		DeadmanService.syncPowers(player);
	}

	/**
	 * If DeadmanTransitions defers this call, end runs again later through the callback. Any
	 * pending touch is cancelled first, even when there is no echo.
	 */
	public static void end(ServerPlayer player) {
		if (DeadmanTransitions.defer(player, () -> end(player), true)) return;
		cancel(player, false);
		Echo echo = echoes.get(player.m_20148_());
		if (echo == null) return;
		releaseKey(echo);
		RogueNativeState.cleanup(player, echo.power);
		echoes.remove(player.m_20148_());
		PowerHandler handler = PowerManager.getPowerHandler(player).orElseThrow();
		// The handler entry is removed only if it is still the Rogue holder, so a holder that has
		// since replaced it is left alone.
		if (handler.getPowerHolders().get(echo.power) instanceof RoguePowerHolder) {
			handler.removePowerHolder(echo.power);
		}
		// Dropping this thief's locks returns the victim's power at once instead of at the lock's
		// end time.
		locks.entrySet().removeIf(entry -> entry.getValue().owner.equals(player.m_20148_()));
		/* Clean up again once the borrowed holder is gone, then restore the saved state. */
		RogueNativeState.cleanup(player, echo.power);
		RogueNativeState.restore(player, echo.recovery);
		player.getPersistentData().m_128473_(RECOVERY);
		syncPowers(player);
		syncEmpty(player, echo.target);
		burst(player, 0xF1CC6B);
	}

	/** Releases the selected move's key and clears the held flag. */
	static void releaseKey(Echo echo) {
		// The key is released through the ability and its flag is also cleared, so a held move
		// never stays pressed after cycling or ending.
		if (!echo.move().isEmpty()) {
			AbilityInstance ability = echo.holder.getAbilities().get(echo.move());
			ability.keyPressed(echo.owner, false);
			ability.keyPressed = false;
		}
		echo.held = false;
	}

	/**
	 * Acts only on a change, so each press and release reaches the ability once, however often the
	 * tick handler calls it.
	 */
	static void echoKey(Echo echo, boolean held) {
		if (echo.held == held) return;
		echo.held = held;
		if (!echo.move().isEmpty()) echo.holder.getAbilities().get(echo.move()).keyPressed(echo.owner, held);
	}

	static void burst(ServerPlayer player, int color) {
		// Unpacks 0xRRGGBB into 0..1 channels; 0xF1CC6B gives 241/255, 204/255 and 107/255.
		player.m_284548_().m_8767_(new DustParticleOptions(new Vector3f(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f), 0.9f),
				player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 22, 0.35, 0.5, 0.35, 0.04);
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_, SoundSource.PLAYERS, 0.5f, 1.15f);
	}

	public static int cast(ServerPlayer player, String action) {
		setup(player);
		// Release skips the ready and trained checks, so an echo can always be let go.
		if (action.equals("release")) { end(player); return 1; }
		// Every other action name is also the ability id that must be unlocked.
		if (!ready(player) || !trained(player, action)) return 0;
		if (action.equals("touch")) {
			LivingEntity target = aim(player, 3);
			return target == null ? 0 : begin(player, target, true);
		}
		if (action.equals("read")) {
			LivingEntity target = aim(player, 8);
			if (target == null) return 0;
			List<IPowerHolder> options = options(player, target);
			if (options.isEmpty()) {
				tell(player, "No innate echo. A device is not a memory.");
				return 0;
			}
			Choice choice = choices.get(player.m_20148_());
			int selected = 0;
			if (choice != null && choice.target.equals(target.m_20148_())) {
				for (int i = 0; i < options.size(); i++) {
					if (options.get(i).getPower().getId().equals(choice.power)) {
						// Repeated reads of the same target step to the next option and wrap: with
						// 3 options and the current choice at index 2, the next is index 0.
						selected = (i + 1) % options.size();
						break;
					}
				}
			}
			IPowerHolder holder = options.get(selected);
			choices.put(player.m_20148_(), new Choice(target.m_20148_(), holder.getPower().getId(), now(player) + 200));
			tell(player, "Contact memory: " + holder.getPower().getName().getString());
			return 1;
		}
		if (action.equals("cycle")) {
			Echo echo = echoes.get(player.m_20148_());
			if (echo == null || echo.moves.isEmpty()) return 0;
			// The current move's key is released before the cursor moves, so the old move is not
			// left pressed.
			releaseKey(echo);
			echo.cursor++;
			sync(echo);
			tell(player, state(echo).title());
			return 1;
		}
		if (action.equals("echo")) {
			Echo echo = echoes.get(player.m_20148_());
			if (echo == null) return 0;
			// Press, one holder tick, then release gives a one-shot use of the selected move.
			echoKey(echo, true);
			echo.holder.tick();
			echoKey(echo, false);
			return 1;
		}
		if (action.equals("step")) {
			if (touches.containsKey(player.m_20148_()) || data(player).m_128454_("step_at") > now(player)) return 0;
			EnergyBar bar = (EnergyBar) holder(player).getEnergyBars().get("resolve");
			if (bar == null || bar.get() < 15) return 0;
			// The look vector is flattened to horizontal and normalized. Looking straight up or
			// down leaves it near zero, and the step is then refused before Resolve is charged.
			Vec3 look = player.m_20154_().m_82542_(1, 0, 1).m_82541_();
			if (look.m_82556_() < 0.01) return 0;
			bar.add(-15);
			player.m_20256_(player.m_20184_().m_82549_(look.m_82490_(0.55)));
			player.f_19864_ = true;
			// Step cooldown is 120 ticks before MutationService adjusts it.
			data(player).m_128356_("step_at", now(player) + MutationService.cooldown(player, 120L));
			burst(player, 0x89D69B);
			return 1;
		}
		return 0;
	}

	@SubscribeEvent
	public static void player(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
		setup(player);
		// Adds 3 Resolve once every 20 ticks, but never during a touch.
		if (player.f_19797_ % 20 == 0 && !touches.containsKey(player.m_20148_()) && holder(player) != null) {
			EnergyBar resolve = (EnergyBar) holder(player).getEnergyBars().get("resolve");
			if (resolve != null) resolve.add(3);
		}
		IPowerHolder holder = holder(player);
		AbilityInstance touch = holder == null ? null : holder.getAbilities().get("touch");
		if (touch != null && touch.isEnabled() && data(player).m_128454_("touch_at") > now(player) && player.f_19797_ % 20 == 0) {
			// Adding 19 rounds up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2 s.
			tell(player, "Touch returning in " + ((data(player).m_128454_("touch_at") - now(player) + 19) / 20) + "s");
		}
		// While the touch ability is enabled and nothing is in progress, aiming at a target within
		// 3 blocks starts a touch on its own.
		if (touch != null && touch.isEnabled() && !touches.containsKey(player.m_20148_()) && !echoes.containsKey(player.m_20148_())) {
			LivingEntity target = aim(player, 3);
			if (target != null) begin(player, target, false);
		}
		Touch active = touches.get(player.m_20148_());
		if (active != null) {
			// A command-started touch does not need the touch ability held.
			boolean supported = active.command || touch != null && touch.isEnabled();
			if (!ready(player) || !supported || !player.m_21205_().m_41619_() || !eligible(player, active.target)
					|| player.m_20280_(active.target) > 9 || !player.m_142582_(active.target)
					|| choose(player, active.target) != active.source) {
				cancel(player, true);
			} else {
				active.ticks++;
				// Completion takes 24 ticks with deep_touch or 30 without. Progress is sent every
				// second tick as a percent: 15 of 30 gives 50.
				int required = trained(player, "deep_touch") ? 24 : 30;
				if (active.ticks >= required) complete(active);
				else if (active.ticks % 2 == 0) RogueNetwork.sync(player, new RogueNetwork.State(player.m_20148_(), active.target.m_20148_(), active.source.getPower().getId().toString(), 0, 0, active.ticks * 100 / required, active.source.getPower().getPrimaryColor().getRGB(), "", "", List.of()));
			}
		}
		Echo echo = echoes.get(player.m_20148_());
		if (echo != null) {
			// The echo ends when the thief is no longer ready, time has run out, or the borrowed
			// power became invalid. Returning here avoids using the removed echo.
			if (!ready(player) || echo.until <= now(player) || echo.holder.getPower().isInvalid()) {
				end(player);
				return;
			}
			// The player's own echo ability's enabled state drives the selected move's key. holder
			// is non-null here because ready() passed.
			AbilityInstance key = holder.getAbilities().get("echo");
			echoKey(echo, key != null && key.isEnabled());
			echo.holder.cap();
			if (player.f_19797_ % 10 == 0) sync(echo);
		}
	}

	@SubscribeEvent
	public static void server(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) return;
		long now = server.m_129783_().m_46467_();
		// Expired locks and immunities are purged once per server tick, and every echo holder is
		// capped again.
		locks.values().removeIf(lock -> lock.until <= now);
		immunity.values().removeIf(until -> until <= now);
		for (Echo echo : echoes.values()) echo.holder.cap();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && event.getAmount() >= 2 && touches.containsKey(player.m_20148_())) cancel(player, true);
		if (event.getSource().m_7639_() instanceof ServerPlayer attacker && echoes.containsKey(attacker.m_20148_())) event.setAmount(event.getAmount() * 0.8F);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
		locks.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// A recovery snapshot still present at login is restored once and then removed.
		if (!(event.getEntity() instanceof ServerPlayer player) || !player.getPersistentData().m_128441_(RECOVERY)) return;
		RogueNativeState.restore(player, player.getPersistentData().m_128469_(RECOVERY));
		player.getPersistentData().m_128473_(RECOVERY);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			end(player);
			// Choices are forgotten at logout; other maps are cleared by end().
			choices.remove(player.m_20148_());
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) end(player);
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer viewer) {
			Echo echo = echoes.get(event.getTarget().m_20148_());
			if (echo != null) RogueNetwork.to(viewer, state(echo));
		}
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// Values are copied first because end() and cancel() remove entries from the maps being
		// iterated.
		for (Echo echo : new ArrayList<>(echoes.values())) end(echo.owner);
		for (Touch touch : new ArrayList<>(touches.values())) cancel(touch.owner, false);
		echoes.clear();
		locks.clear();
		immunity.clear();
		choices.clear();
	}

	@SubscribeEvent
	public static void command(CommandEvent event) {
		CommandSourceStack source = event.getParseResults().getContext().getSource();
		ServerPlayer player = source.m_230896_();
		// Only players with an active echo are filtered.
		if (player == null || !echoes.containsKey(player.m_20148_())) return;
		String text = event.getParseResults().getReader().getString().toLowerCase(Locale.ROOT);
		// Lower-cased text, with or without a leading slash, is matched against commands for
		// lineage, possession, permanent routes and realm casts, which are blocked while
		// borrowing.
		if (text.matches("/?(oneforall (offer|accept|transfer).*|deadman (possess|inventory).*|glide rail (save|extend).*|raven (realm|cast (gate|hell|challenge)).*)")) {
			event.setCanceled(true);
			tell(player, "An echo cannot keep a body, pass a lineage or anchor a permanent route.");
		}
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// /rogue prints the help text, /rogue cast <action> routes to cast(), and /rogue release
		// is a shortcut for the release action.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("rogue")
				.executes(context -> {
					context.getSource().m_288197_(() -> Component.m_237113_("Rogue: hold empty-handed "
							+ "Absorbing Touch within three blocks for 1.5s. One innate power, 90s of borrowed use "
							+ "(120s with Hold On to Yourself), 8s victim suppression, 60s recovery. Hold Borrowed Move; "
							+ "Cycle Memory selects another unlocked move. Let Go returns to yourself. "
							+ "/rogue cast <touch|read|echo|cycle|step|release>."), false);
					return 1;
				});
		LiteralArgumentBuilder<CommandSourceStack> cast = Commands.m_82127_("cast");
		for (String action : List.of("touch", "read", "echo", "cycle", "step", "release")) {
			cast.then(Commands.m_82127_(action).executes(context -> cast(context.getSource().m_81375_(), action)));
		}
		root.then(cast).then(Commands.m_82127_("release").executes(context -> cast(context.getSource().m_81375_(), "release")));
		event.getDispatcher().register(root);
	}
}
