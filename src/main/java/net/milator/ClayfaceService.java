/*
 * Runs a shape-shifting clay power for server players, keeping each player's state in a persistent
 * NBT compound: its form (the code's comment names forms 1 to 4), weapon, borrowed faces,
 * cooldowns and timed effects. The /clayface subcommands go to cast, which checks readiness and
 * training, spends the power's mass and cohesion bars under per-action cooldowns, updates the
 * compound and sends a snapshot through ClayfaceNetwork. On every server player tick, advance
 * initializes the state, services smother holds, regenerates or drains the bars once per 20 ticks
 * and expires timers; once the player is no longer ready, cleanup reverts everything. Forge
 * handlers scale damage, cancel puddle-form interactions and reset state on login, clone, death,
 * dimension change and server stop. The static ACTIVE and HOLDS collections are shared by all
 * players and cleared on stop.
 */
package net.milator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ClayfaceService {
	/**
	 * Power id used to find the holder, to test dampening and to add the power in awaken.
	 */
	public static final ResourceLocation POWER = new ResourceLocation("sbs", "clayface");
	/**
	 * Each name becomes a /clayface subcommand; cast rejects any name not listed here and any name
	 * that isn't an unlocked ability key on the holder.
	 */
	public static final List<String> ACTIONS = List.of(
			"human", "monster", "compose", "weapon", "strike", "shed", "recall", "imprint",
			"face", "puddle", "smother", "mend", "harden", "wave", "masterpiece");
	/**
	 * Snapshots keyed by player UUID, which form reads when the level is client-side, since the
	 * server-side compound isn't used there.
	 */
	public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
	/**
	 * UUIDs of players initialized since they last went through cleanup; on the server, form
	 * reports 0 for anyone not in this set, so their size, eye height and stats fall back to
	 * defaults.
	 */
	static final Set<UUID> ACTIVE = new HashSet<>();
	/**
	 * Smother holds keyed by target UUID, so a target is held by at most one owner; cast checks
	 * the key before adding one.
	 */
	static final Map<UUID, Hold> HOLDS = new HashMap<>();
	/**
	 * Parallel to TYPES: index i names the modifier for TYPES[i], and the values array in stats
	 * follows the same order.
	 */
	static final String[] ATTRS = {"armour", "strength", "mass", "pace"};
	static final Attribute[] TYPES = {
			Attributes.f_22284_,
			Attributes.f_22281_,
			Attributes.f_22278_,
			Attributes.f_22279_};

	/**
	 * A name-based UUID from a fixed prefix, so each attribute name always yields the same id,
	 * including after a restart; stats relies on this to remove the previous modifier before
	 * adding the new one.
	 */
	static UUID modifier(String attr) {
		return UUID.nameUUIDFromBytes(("sbs.clayface." + attr).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * One active smother; end is a value on the now clock, and resistance counts net ticks the
	 * held player has spent sneaking.
	 */
	static final class Hold {
		final ServerPlayer owner;
		final LivingEntity target;
		final long end;
		int resistance;

		Hold(ServerPlayer owner, LivingEntity target, long end) {
			this.owner = owner;
			this.target = target;
			this.end = end;
		}
	}

	/**
	 * Creates the "sbs_clayface" sub-compound on first use, so every reader and writer below works
	 * on the same key in the player's persistent data.
	 */
	public static CompoundTag data(Player player) {
		CompoundTag root = player.getPersistentData();
		if (!root.m_128441_("sbs_clayface"))
			root.m_128365_("sbs_clayface", new CompoundTag());
		return root.m_128469_("sbs_clayface");
	}

	/**
	 * Tick counter from a server level, used as the clock for every "_until", "cd_" and "_at"
	 * value stored in data.
	 */
	static long now(ServerPlayer player) {
		return player.f_8924_.m_129783_().m_46467_();
	}

	/**
	 * Null when Dampening blocks the power or there is no handler or holder for POWER; callers
	 * treat null as having no power.
	 */
	public static IPowerHolder holder(Player player) {
		return Dampening.blocked(player, POWER) ? null : PowerManager.getPowerHandler(player)
				.map(handler -> (IPowerHolder) handler.getPowerHolders().get(POWER)).orElse(null);
	}

	/**
	 * The ability must both exist on the holder and be unlocked.
	 */
	static boolean trained(Player player, String key) {
		IPowerHolder holder = holder(player);
		return holder != null && holder.getAbilities().containsKey(key)
				&& holder.getAbilities().get(key).isUnlocked();
	}

	static EnergyBar meter(Player player, String id) {
		IPowerHolder holder = holder(player);
		return holder == null ? null : holder.getEnergyBars().get(id);
	}

	/**
	 * Reads 0 when there is no cohesion bar, which keeps the human action locked and counts as
	 * rupture level in advance and hurt.
	 */
	static float cohesion(Player player) {
		EnergyBar bar = meter(player, "cohesion");
		return bar == null ? 0.0F : bar.get();
	}

	/**
	 * Common gate for cast, advance, hurt, outgoing and snapshot: the player must pass its own
	 * state checks and hold the power, no other listed service may claim the player, and the
	 * BeastBoy form compound must be empty. When this is false, advance runs cleanup.
	 */
	static boolean ready(ServerPlayer player) {
		return player.m_6084_() && !player.m_213877_() && !player.m_5833_()
				&& holder(player) != null && !NegativeManService.projecting(player)
				&& !DeadmanGhost.active(player) && !DeadmanService.controlled(player)
				&& !DeadmanService.possessing(player) && !ManchesterService.locked(player)
				&& !CyborgService.autopilot(player) && !CompressService.captured(player)
				&& !StatueService.active(player)
				&& BeastBoyService.form(player).m_128456_();
	}

	/**
	 * Client side reads the synced snapshot; server side returns the stored form only for players
	 * in ACTIVE, otherwise 0, which dimensions and eyes treat like human form.
	 */
	public static int form(Player player) {
		return player.m_9236_().f_46443_
				? CLIENT.getOrDefault(player.m_20148_(), new CompoundTag()).m_128451_("form")
				: ACTIVE.contains(player.m_20148_()) ? data(player).m_128451_("form") : 0;
	}

	// Forms: 1 human, 2 monster, 3 puddle, 4 giant.
	static EntityDimensions size(int form) {
		return switch (form) {
			case 2 -> EntityDimensions.m_20395_(1.5F, 2.5F);
			case 3 -> EntityDimensions.m_20395_(0.85F, 0.3F);
			case 4 -> EntityDimensions.m_20395_(1.9F, 3.2F);
			// The default covers form 1 and the 0 that form returns for inactive players.
			default -> EntityDimensions.m_20395_(0.6F, 1.8F);
		};
	}

	public static EntityDimensions dimensions(Player player) {
		int form = form(player);
		// Null in human or inactive form and while a Deadman ghost or possession is active;
		// otherwise the box from size.
		return form < 2 || DeadmanGhost.active(player) || DeadmanService.possessing(player)
				? null : size(form);
	}

	public static Float eyes(Player player) {
		int form = form(player);
		// Each value sits below its form's height: 0.19 of 0.3 for the puddle, 2.85 of 3.2 for the
		// giant, 2.15 of 2.5 for the monster.
		return form < 2 || DeadmanGhost.active(player) || DeadmanService.possessing(player)
				? null : form == 3 ? 0.19F : form == 4 ? 2.85F : 2.15F;
	}

	/**
	 * Box centred horizontally on the position with its base at the position's y; for form 2 (1.5
	 * wide, 2.5 tall) at x=10, x runs from 9.25 to 10.75.
	 */
	static AABB box(Vec3 position, int form) {
		EntityDimensions size = size(form);
		return new AABB(position.f_82479_ - size.f_20377_ / 2.0F, position.f_82480_,
				position.f_82481_ - size.f_20377_ / 2.0F,
				position.f_82479_ + size.f_20377_ / 2.0F,
				position.f_82480_ + size.f_20378_,
				position.f_82481_ + size.f_20377_ / 2.0F);
	}

	static boolean fits(ServerPlayer player, Vec3 position, int form) {
		AABB box = box(position, form);
		// All three level checks on the position's block and on the form's box must pass.
		return player.m_9236_().m_46805_(BlockPos.m_274446_(position))
				&& player.m_9236_().m_6857_().m_61935_(box)
				&& player.m_9236_().m_45756_(player, box);
	}

	static void tell(ServerPlayer player, String message) {
		player.m_5661_(Component.m_237113_("[Clayface] " + message), true);
	}

	static void sound(ServerPlayer player, SoundEvent sound, float pitch) {
		player.m_9236_().m_5594_(null, player.m_20183_(), sound,
				SoundSource.PLAYERS, 0.65F, pitch);
	}

	static void fx(ServerPlayer player, String kind, LivingEntity target,
			Vec3 start, Vec3 end, int arg) {
		ClayfaceNetwork.effect(player, target == null ? -1 : target.m_19879_(), kind,
				start, end, arg);
	}

	/**
	 * Refused unless ServerPowerRules allows it, the player lacks the power, wears no inhibitor
	 * and the power is registered. Clearing "initialized" makes initialize set form 1 and fill
	 * both bars on the next ready tick.
	 */
	public static boolean awaken(ServerPlayer player) {
		if (!ServerPowerRules.natural(player, POWER)) return false;
		if (SuperpowerUtil.hasSuperpower(player, POWER)
				|| InhibitorService.wearing(player)
				|| PowerManager.getInstance(player.m_9236_()).getPower(POWER) == null) return false;
		ArrayList<ResourceLocation> ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(player));
		ids.add(POWER);
		SuperpowerUtil.setSuperpowerIds(player, ids);
		data(player).m_128379_("initialized", false);
		tell(player, "The Renu took. Keep your face together. Train Compose Yourself before it starts to slip.");
		return true;
	}

	static boolean eligible(ServerPlayer owner, LivingEntity entity) {
		// Rejects the owner, allies in either direction, owned pets, armour stands, villagers,
		// Deadman-controlled entities and those failing the state checks.
		if (entity == null || entity == owner || !entity.m_6084_() || entity.m_213877_()
				|| entity.m_5833_() || entity.m_20147_()
				|| entity instanceof ArmorStand || entity instanceof AbstractVillager
				|| owner.m_7307_(entity) || entity.m_7307_(owner)
				|| entity instanceof OwnableEntity ownable && ownable.m_21805_() != null
				|| DeadmanService.controlled(entity)) return false;
		// A player counts as a target only under the extra conditions below, including a
		// server-wide flag on owner.f_8924_; any other entity counts only if it is a Mob.
		if (entity instanceof ServerPlayer target)
			return !target.m_7500_() && owner.f_8924_.m_129799_()
					&& owner.m_7099_(target) && !DeadmanGhost.active(target)
					&& !CompressService.captured(target)
					&& !StatueService.active(target);
		return entity instanceof Mob;
	}

	/**
	 * Picks the nearest eligible entity along the view ray. Entities in the ray's box, grown by
	 * 0.35, are filtered by eligible; each one's box, grown by 0.18, is clipped against the
	 * segment, and the closest hit wins.
	 */
	static LivingEntity target(ServerPlayer player, double maxRange) {
		Vec3 eye = player.m_146892_();
		Vec3 direction = NovaService.aim(player, (int) Math.ceil(maxRange));
		// The segment ends at the aim point, or at maxRange along the same direction if the aim
		// point is farther.
		Vec3 end = eye.m_82549_(direction.m_82546_(eye).m_82541_()
				.m_82490_(Math.min(maxRange, eye.m_82554_(direction))));
		LivingEntity best = null;
		// Starts just past the segment length, so any hit on the segment can win the first
		// comparison.
		double bestDistance = eye.m_82557_(end) + 0.01;
		for (LivingEntity entity : player.m_284548_().m_6443_(LivingEntity.class,
				new AABB(eye, end).m_82400_(0.35), candidate -> eligible(player, candidate))) {
			Optional<Vec3> hit = entity.m_20191_().m_82400_(0.18).m_82371_(eye, end);
			if (hit.isPresent() && hit.get().m_82557_(eye) < bestDistance) {
				best = entity;
				bestDistance = hit.get().m_82557_(eye);
			}
		}
		return best;
	}

	/**
	 * Changes nothing on failure: no mass bar, too little mass, or the action's cooldown still
	 * running. On success it takes the mass, stores now plus MutationService's cooldown under
	 * "cd_<key>" and takes the cohesion. Example: a weapon-1 strike passes 10 mass, a 32-tick base
	 * cooldown and 6 cohesion.
	 */
	static boolean spend(ServerPlayer player, String key, int mass, int cooldown, int cohesion) {
		EnergyBar bar = meter(player, "mass");
		if (bar == null || bar.get() < mass || now(player) < data(player).m_128454_("cd_" + key))
			return false;
		bar.add(-mass);
		data(player).m_128356_("cd_" + key, now(player)
				+ MutationService.cooldown(player, cooldown));
		meter(player, "cohesion").add(-cohesion);
		// Any cohesion cost breaks an ongoing compose.
		if (cohesion > 0) data(player).m_128473_("compose_until");
		return true;
	}

	/**
	 * Live clay pieces owned by this player inside a 96-block margin around its box; used for the
	 * cap of 8, for recall and for cleanup.
	 */
	static List<ClayMassEntity> pieces(ServerPlayer player) {
		return player.m_284548_().m_6443_(ClayMassEntity.class,
				player.m_20191_().m_82400_(96.0),
				piece -> player.m_20148_().equals(piece.ownerId()) && !piece.m_213877_());
	}

	/**
	 * Spawns a piece with the given mass, position and velocity; recallable is passed to
	 * configure, and cast sets it while pieces shed in hurt do not.
	 */
	static ClayMassEntity shed(ServerPlayer player, int mass, Vec3 position,
			Vec3 velocity, boolean recallable) {
		ClayMassEntity piece = ((EntityType<ClayMassEntity>) SidewaysMod.CLAY_MASS.get())
				.m_20615_(player.m_9236_());
		piece.configure(player, mass, recallable);
		piece.m_146884_(position);
		piece.m_20256_(velocity);
		player.m_284548_().m_7967_(piece);
		return piece;
	}

	/**
	 * Derives four additive modifier values from the form and hardening. Example: hardened monster
	 * (form 2) gives 12+8=20, 8, 0.9 and 0-0.03=-0.03 for the ATTRS entries in order.
	 */
	static void stats(ServerPlayer player) {
		int form = form(player);
		boolean hard = data(player).m_128454_("hard_until") > now(player);
		double[] values = {
				form == 1 ? 2.0 : form == 2 ? 12.0 : form == 4 ? 16.0 : 0.0,
				form == 1 ? 1.0 : form == 2 ? 8.0 : form == 4 ? 12.0 : 0.0,
				form >= 2 && form != 3 ? 0.5 : 0.0,
				form == 3 ? -0.025 : form == 4 ? -0.02 : 0.0};
		if (hard) {
			values[0] += 8.0;
			values[2] = 0.9;
			values[3] -= 0.03;
		}
		for (int i = 0; i < ATTRS.length; i++) {
			AttributeInstance attribute = player.m_21051_(TYPES[i]);
			// Removing by fixed UUID first keeps a single modifier per attribute, and a value of 0
			// leaves none at all.
			attribute.m_22120_(modifier(ATTRS[i]));
			if (values[i] != 0.0) attribute.m_22118_(new AttributeModifier(modifier(ATTRS[i]),
					"Clay physiology", values[i], AttributeModifier.Operation.ADDITION));
		}
	}

	/**
	 * Strips all four modifiers regardless of form; used only by cleanup.
	 */
	static void removeStats(ServerPlayer player) {
		for (int i = 0; i < ATTRS.length; i++)
			player.m_21051_(TYPES[i]).m_22120_(modifier(ATTRS[i]));
	}

	/**
	 * Refuses when the new form's box doesn't fit where the player stands. Otherwise it stores the
	 * form, breaks compose, calls m_6210_, then reapplies stats and syncs, in that order, because
	 * stats reads the new form.
	 */
	static boolean change(ServerPlayer player, int form) {
		if (!fits(player, player.m_20182_(), form)) {
			tell(player, "Not enough room to pull yourself upright.");
			return false;
		}
		data(player).m_128405_("form", form);
		data(player).m_128473_("compose_until");
		player.m_6210_();
		stats(player);
		sync(player);
		return true;
	}

	// Tries the current spot, then rings of up to four blocks around it for solid ground with room.
	static boolean stand(ServerPlayer player, int form) {
		if (fits(player, player.m_20182_(), form)) return change(player, form);
		// Ring r gives eight points r blocks out at 45-degree steps; ring 1, index 2 gives angle
		// pi/2, an offset of (1, 0, 0). Up to 32 candidates are tried.
		for (int ring = 1; ring <= 4; ring++) for (int index = 0; index < 8; index++) {
			double angle = index * Math.PI / 4.0;
			Vec3 position = player.m_20182_().m_82520_(Math.sin(angle) * ring, 0.0,
					Math.cos(angle) * ring);
			// The block just below the candidate must pass the upward face test, the form must
			// fit, and a collider ray 0.16 above the feet must reach it without hitting a block.
			BlockPos ground = BlockPos.m_274446_(position.m_82520_(0.0, -0.05, 0.0));
			if (player.m_9236_().m_8055_(ground)
					.m_60783_(player.m_9236_(), ground, Direction.UP)
					&& fits(player, position, form)
					&& player.m_9236_().m_45547_(new ClipContext(
							player.m_20182_().m_82520_(0.0, 0.16, 0.0),
							position.m_82520_(0.0, 0.16, 0.0),
							ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
							.m_6662_() == HitResult.Type.MISS) {
				// Moves the player there, keeping the rotation, before change re-checks fit at the
				// new position.
				player.m_8999_(player.m_284548_(), position.f_82479_, position.f_82480_,
						position.f_82481_, player.m_146908_(), player.m_146909_());
				return change(player, form);
			}
		}
		// No candidate passed, so the form stays unchanged and callers may retry on a later tick.
		return false;
	}

	/**
	 * Returns 1 on success and 0 otherwise, which also serves as the command result. Human,
	 * monster, compose, weapon, recall, imprint, face and puddle are handled before the
	 * puddle-form gate; the rest need a non-puddle form, and strike and smother also need a
	 * target.
	 */
	public static int cast(ServerPlayer player, String action) {
		if (!ready(player) || !ACTIONS.contains(action) || !trained(player, action)) return 0;
		CompoundTag data = data(player);
		long now = now(player);
		if (action.equals("human")) {
			// Needs 40 cohesion and an expired rupture timer; spend here costs nothing and only
			// starts a 20-tick cooldown.
			if (cohesion(player) < 40.0F || now < data.m_128454_("rupture_until")) {
				tell(player, "You can't hold a face yet. Compose yourself, or let the clay settle.");
				return 0;
			}
			if (!fits(player, player.m_20182_(), 1) || !spend(player, action, 0, 20, 0))
				return 0;
			data.m_128405_("weapon", 0);
			// Clearing both timers stops advance from forcing a later stand-up from giant or
			// puddle form.
			data.m_128473_("giant_until");
			data.m_128473_("puddle_until");
			change(player, 1);
			sound(player, SoundEvents.f_215711_, 0.7F);
			fx(player, "reform", null, player.m_20182_(), player.m_20182_(), 25);
			return 1;
		}
		if (action.equals("monster")) {
			if (!fits(player, player.m_20182_(), 2) || !spend(player, action, 0, 20, 0))
				return 0;
			data.m_128473_("giant_until");
			data.m_128473_("puddle_until");
			change(player, 2);
			fx(player, "rupture", null, player.m_20182_(), player.m_20182_(), 30);
			sound(player, SoundEvents.f_12389_, 0.65F);
			return 1;
		}
		if (action.equals("compose")) {
			// Acts as a toggle: a second call ends the running compose without cost.
			if (data.m_128441_("compose_until")) {
				data.m_128473_("compose_until");
				sync(player);
				return 1;
			}
			// Refused under two player-state checks, in puddle form, or when 24 mass with a
			// 120-tick cooldown can't be spent.
			if (player.m_20159_() || player.m_6069_() || form(player) == 3
					|| !spend(player, action, 24, 120, 0)) return 0;
			// Lasts 60 ticks; advance cancels it if the player leaves the stored start position,
			// otherwise grants 80 cohesion at the end.
			data.m_128356_("compose_until", now + 60L);
			data.m_128347_("cx", player.m_20185_());
			data.m_128347_("cy", player.m_20186_());
			data.m_128347_("cz", player.m_20189_());
			tell(player, "Still. Breathe. Remember which face is yours.");
			sound(player, SoundEvents.f_215710_, 0.6F);
			sync(player);
			return 1;
		}
		if (action.equals("weapon")) {
			data.m_128473_("compose_until");
			// Cycles 0, 1, 2, 3, 0 with no cost; the same switch selects the message.
			data.m_128405_("weapon", (data.m_128451_("weapon") + 1) % 4);
			sync(player);
			String message = switch (data.m_128451_("weapon")) {
				case 1 -> "The fist swells into a wrecking club.";
				case 2 -> "Your fingers run together into a cleaver.";
				case 3 -> "The arm unspools. It remembers how to grab.";
				default -> "You pull your hand back together.";
			};
			tell(player, message);
			sound(player, SoundEvents.f_12388_, 0.7F);
			return 1;
		}
		if (action.equals("recall")) {
			boolean drawn = false;
			for (ClayMassEntity piece : pieces(player))
				if (piece.m_20280_(player) <= 576.0 && player.m_142582_(piece)) {
					piece.recall();
					drawn = true;
				}
			if (!drawn) return 0;
			sound(player, SoundEvents.f_12470_, 0.65F);
			return 1;
		}
		if (action.equals("imprint")) {
			ServerPlayer target = null;
			// Takes the first other player within the 9.0 threshold whose slightly grown box is
			// crossed by the ray from the eyes to the aim point 3 out.
			for (ServerPlayer candidate : player.m_284548_().m_6907_())
				if (candidate != player && candidate.m_6084_() && !candidate.m_5833_()
						&& candidate.m_20280_(player) < 9.0
						&& candidate.m_20191_().m_82400_(0.2).m_82371_(player.m_146892_(),
								NovaService.aim(player, 3.0)).isPresent()) {
					target = candidate;
					break;
				}
			if (target == null) {
				tell(player, "Touch a player within three blocks to remember a face.");
				return 0;
			}
			CompoundTag faces = data.m_128469_("faces");
			String key = target.m_20148_().toString();
			// At most 6 faces. Since && binds tighter than ||, an already stored UUID can be
			// re-imprinted at the cap, overwriting it, and spend only runs when the cap doesn't
			// refuse.
			if (faces.m_128440_() >= 6 && !faces.m_128441_(key)
					|| !spend(player, action, 8, 40, 5)) return 0;
			faces.m_128365_(key, NbtUtils.m_129230_(new CompoundTag(), target.m_36316_()));
			data.m_128365_("faces", faces);
			fx(player, "imprint", target, player.m_146892_(), target.m_146892_(), 22);
			tell(player, "A face remembered. An identity you still have to hold together.");
			sync(player);
			return 1;
		}
		if (action.equals("face")) {
			CompoundTag faces = data.m_128469_("faces");
			if (faces.m_128456_()) {
				tell(player, "No borrowed faces. Use Imprint at touching distance first.");
				return 0;
			}
			// Index 0 is the player's own face; with 2 stored faces it cycles 0, 1, 2, 0. face
			// maps it onto the UUID keys in sorted order.
			data.m_128405_("face", (data.m_128451_("face") + 1)
					% (faces.m_128440_() + 1));
			sync(player);
			tell(player, data.m_128451_("face") == 0
					? "Your own face. For now."
					: "A borrowed face stretches over the clay.");
			return 1;
		}
		if (action.equals("puddle")) {
			// Leaving the puddle rises into monster form, not human.
			if (form(player) == 3) return stand(player, 2) ? 1 : 0;
			if (player.m_20159_() || !fits(player, player.m_20182_(), 3)
					|| !spend(player, action, 12, 40, 10)) return 0;
			// 300 ticks; advance rises earlier if mass drops below 1.
			data.m_128356_("puddle_until", now + 300L);
			change(player, 3);
			fx(player, "melt", null, player.m_20182_(), player.m_20182_(), 28);
			sound(player, SoundEvents.f_12390_, 0.6F);
			return 1;
		}
		// Everything below this line is blocked while in puddle form.
		if (form(player) == 3) {
			tell(player, "Pull an arm out of the puddle first.");
			return 0;
		}
		if (action.equals("shed")) {
			// At most 8 live pieces. The piece spawns 0.6 ahead of the eyes with a 0.8 push along
			// the look vector plus a 0.16 lift.
			if (pieces(player).size() >= 8 || !spend(player, action, 12, 50, 7)) return 0;
			shed(player, 12, player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.6)),
					player.m_20154_().m_82490_(0.8).m_82520_(0.0, 0.16, 0.0), true);
			// Shows weapon 3 in the snapshot for 20 ticks even when no weapon is selected.
			data.m_128356_("weapon_until", now + 20L);
			data.m_128405_("last_weapon", 3);
			sound(player, SoundEvents.f_12387_, 0.7F);
			sync(player);
			return 1;
		}
		if (action.equals("mend")) {
			// Refused at full health; heals 6 for 22 mass and 8 cohesion.
			if (player.m_21223_() >= player.m_21233_()
					|| !spend(player, action, 22, 160, 8)) return 0;
			player.m_5634_(6.0F);
			fx(player, "mend", null, player.m_20182_(), player.m_20182_(), 40);
			sound(player, SoundEvents.f_215708_, 0.6F);
			sync(player);
			return 1;
		}
		if (action.equals("harden")) {
			// Toggle: a running hardening ends early at no cost. A new one needs a non-human form
			// and lasts 160 ticks, and stats reads hard_until, so it runs after the timer changes.
			if (data.m_128454_("hard_until") > now) {
				data.m_128473_("hard_until");
				stats(player);
				sync(player);
				return 1;
			}
			if (form(player) == 1 || !spend(player, action, 20, 240, 10)) return 0;
			data.m_128356_("hard_until", now + 160L);
			stats(player);
			sync(player);
			sound(player, SoundEvents.f_215727_, 0.65F);
			return 1;
		}
		if (action.equals("masterpiece")) {
			// Giant form lasts 240 ticks, after which advance moves back to monster form once
			// there is room.
			if (!fits(player, player.m_20182_(), 4)
					|| !spend(player, action, 60, 600, 25)) return 0;
			data.m_128356_("giant_until", now + 240L);
			change(player, 4);
			fx(player, "rupture", null, player.m_20182_(), player.m_20182_(), 40);
			sound(player, SoundEvents.f_215769_, 1.35F);
			return 1;
		}
		if (action.equals("wave")) {
			// Eligible targets within 5 of the player's box that pass m_142582_; refused in human
			// form or when there are none.
			List<LivingEntity> nearby = player.m_284548_().m_6443_(LivingEntity.class,
					player.m_20191_().m_82400_(5.0),
					candidate -> eligible(player, candidate) && player.m_142582_(candidate));
			if (form(player) == 1 || nearby.isEmpty()
					|| !spend(player, action, 35, 240, 18)) return 0;
			int hits = 0;
			for (LivingEntity entity : nearby) {
				// The check runs before the increment, so at most 8 targets take the 12 damage and
				// the 60-tick effect.
				if (hits++ >= 8) break;
				entity.m_6469_(player.m_269291_().m_269075_(player), 12.0F);
				entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
				fx(player, "hands", entity, player.m_20182_(), entity.m_20182_(), 40);
			}
			sound(player, SoundEvents.f_215708_, 0.5F);
			sync(player);
			return 1;
		}
		// An unselected weapon (0) is treated as weapon 1 for range, cost and damage. Range is 4
		// for smother, then 12, 6 or 4.5 for weapons 3, 2 and 1.
		int weapon = data.m_128451_("weapon");
		if (weapon == 0) weapon = 1;
		LivingEntity entity = target(player, action.equals("smother") ? 4.0
				: weapon == 3 ? 12.0 : weapon == 2 ? 6.0 : 4.5);
		// No target means no cost and no cooldown.
		if (entity == null) return 0;
		if (action.equals("strike")) {
			// Requires m_41619_ to hold for the main-hand item. Costs are mass 14/12/10, cooldown
			// 40/28/32 and cohesion 9/6/6 for weapons 3/2/1; damage is 8/14/18.
			if (!player.m_21205_().m_41619_() || !spend(player, action, weapon == 3 ? 14
					: weapon == 2 ? 12 : 10, weapon == 3 ? 40 : weapon == 2 ? 28 : 32,
					weapon == 3 ? 9 : 6)) return 0;
			// weapon_until keeps the used weapon in the snapshot for 22 ticks; strike_at records
			// the tick of the strike.
			data.m_128356_("weapon_until", now + 22L);
			data.m_128405_("last_weapon", weapon);
			data.m_128356_("strike_at", now);
			player.m_21011_(InteractionHand.MAIN_HAND, true);
			entity.m_6469_(player.m_269291_().m_269075_(player),
					weapon == 1 ? 18.0F : weapon == 2 ? 14.0F : 8.0F);
			if (weapon == 3) {
				// Weapon 3 pulls: a horizontal unit vector toward the player scaled to 0.65, added
				// to 20% of the target's current velocity plus a 0.1 lift.
				Vec3 pull = player.m_20182_().m_82546_(entity.m_20182_())
						.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(0.65);
				entity.m_20256_(entity.m_20184_().m_82490_(0.2).m_82549_(pull)
						.m_82520_(0.0, 0.1, 0.0));
				entity.f_19864_ = true;
				fx(player, "tendril", entity,
						player.m_146892_().m_82520_(0.0, -0.35, 0.0), entity.m_146892_(), 22);
			} else {
				// Weapon 1 calls m_147240_ with 1.1 and the player-minus-target offset; weapon 2
				// instead applies a 40-tick effect.
				if (weapon == 1) entity.m_147240_(1.1,
						player.m_20185_() - entity.m_20185_(),
						player.m_20189_() - entity.m_20189_());
				else entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 1));
				fx(player, "strike", entity, player.m_146892_(), entity.m_20182_(), 20);
			}
			sound(player, SoundEvents.f_12384_, 0.65F);
			sync(player);
			return 1;
		}
		if (action.equals("smother")) {
			// Refused in human form or when the target is already held. The hold ends 60 ticks
			// later; the 25-tick effects outlast the 20-tick cycle in holds, which reapplies them.
			if (form(player) == 1 || HOLDS.containsKey(entity.m_20148_())
					|| !spend(player, action, 26, 200, 14)) return 0;
			HOLDS.put(entity.m_20148_(), new Hold(player, entity, now + 60L));
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 3));
			entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 25, 1));
			fx(player, "smother", entity, player.m_146892_(), entity.m_20182_(), 60);
			tell(player, "The clay closes over them. They can struggle free by sneaking.");
			sound(player, SoundEvents.f_215712_, 0.45F);
			sync(player);
			return 1;
		}
		return 0;
	}

	/**
	 * Removes the hold by target UUID and tells clients to end the effect.
	 */
	static void release(Hold hold) {
		HOLDS.remove(hold.target.m_20148_());
		fx(hold.owner, "release", hold.target, hold.owner.m_20182_(),
				hold.target.m_20182_(), 1);
	}

	static void holds(ServerPlayer player) {
		// Iterates a copy because release removes from HOLDS mid-loop; only holds owned by this
		// player are serviced.
		for (Hold hold : List.copyOf(HOLDS.values())) {
			if (hold.owner != player) continue;
			// Any listed break releases at once: timeout, owner not ready or back in human form,
			// target no longer eligible, on another level, past the 36.0 threshold, or failing
			// m_142582_.
			if (now(player) >= hold.end || !ready(player) || form(player) == 1
					|| !eligible(player, hold.target)
					|| hold.target.m_9236_() != player.m_9236_()
					|| hold.target.m_20280_(player) > 36.0
					|| !player.m_142582_(hold.target)) {
				release(hold);
				continue;
			}
			// A held player breaks free by sneaking long enough.
			if (hold.target instanceof Player victim && victim.m_6144_()) {
				// Sneaking adds 1 per tick and other ticks take 1 back, down to 0, so a net 20
				// sneaking ticks frees the player; non-player targets never build resistance.
				if (++hold.resistance >= 20) {
					release(hold);
					continue;
				}
			} else hold.resistance = Math.max(0, hold.resistance - 1);
			// Once per 20 ticks: 2 damage and the two effects renewed.
			if (now(player) % 20L == 0) {
				hold.target.m_6469_(player.m_269291_().m_269104_(player, player), 2.0F);
				hold.target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 25, 3));
				hold.target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 25, 1));
			}
		}
	}

	/**
	 * Keys are sorted so an index keeps meaning the same UUID; an index past the list, or 0, gives
	 * an empty compound.
	 */
	static CompoundTag face(ServerPlayer player) {
		CompoundTag data = data(player);
		CompoundTag faces = data.m_128469_("faces");
		List<String> keys = faces.m_128431_().stream().sorted().toList();
		int index = data.m_128451_("face");
		return index > 0 && index <= keys.size()
				? faces.m_128469_(keys.get(index - 1)).m_6426_() : new CompoundTag();
	}

	public static CompoundTag snapshot(ServerPlayer player) {
		CompoundTag state = new CompoundTag();
		// An empty compound is sent for players who aren't ready or aren't active.
		if (!ready(player) || !ACTIVE.contains(player.m_20148_())) return state;
		CompoundTag data = data(player);
		state.m_128405_("form", form(player));
		// Only human form slips: cohesion 45 gives 1, 25 gives 2, 80 gives 0.
		state.m_128405_("slip", form(player) == 1
				? cohesion(player) <= 30.0F ? 2 : cohesion(player) <= 60.0F ? 1 : 0 : 0);
		// The selected weapon wins; otherwise last_weapon shows while weapon_until is still ahead.
		state.m_128405_("weapon", data.m_128451_("weapon") > 0 ? data.m_128451_("weapon")
				: data.m_128454_("weapon_until") > now(player)
				? data.m_128451_("last_weapon") : 0);
		state.m_128379_("hard", data.m_128454_("hard_until") > now(player));
		state.m_128379_("focus", data.m_128454_("compose_until") > now(player));
		state.m_128350_("cohesion", cohesion(player));
		// The borrowed face is sent only in human form.
		if (form(player) == 1) state.m_128365_("face", face(player));
		return state;
	}

	static void sync(ServerPlayer player) {
		ClayfaceNetwork.state(player, snapshot(player));
	}

	/**
	 * The first call ever sets form 1 and fills mass to 140 and cohesion to 100; later calls only
	 * repair a form of 0. Adding to the set each tick has no extra effect.
	 */
	static void initialize(ServerPlayer player) {
		CompoundTag data = data(player);
		if (!data.m_128471_("initialized")) {
			data.m_128379_("initialized", true);
			data.m_128405_("form", 1);
			meter(player, "mass").set(140);
			meter(player, "cohesion").set(100);
		}
		if (data.m_128451_("form") == 0) data.m_128405_("form", 1);
		ACTIVE.add(player.m_20148_());
	}

	/**
	 * Only from human form: blocks the human action for 120 ticks and drops the weapon, then tries
	 * monster form and, without room for it, the puddle with its 300-tick timer.
	 */
	static void rupture(ServerPlayer player) {
		if (form(player) != 1) return;
		data(player).m_128356_("rupture_until", now(player) + 120L);
		data(player).m_128405_("weapon", 0);
		if (!change(player, 2)) {
			data(player).m_128356_("puddle_until", now(player) + 300L);
			change(player, 3);
		}
		tell(player, "Your face comes apart. No more pretending. Let the clay settle.");
		fx(player, "rupture", null, player.m_20182_(), player.m_20182_(), 30);
		sound(player, SoundEvents.f_12389_, 0.5F);
	}

	public static void advance(ServerPlayer player) {
		// Losing readiness at any point reverts the player through cleanup.
		if (!ready(player)) {
			cleanup(player);
			return;
		}
		initialize(player);
		CompoundTag data = data(player);
		long now = now(player);
		// Holds run before timers so releases see this tick's state.
		holds(player);
		if (data.m_128441_("compose_until")) {
			Vec3 start = new Vec3(data.m_128459_("cx"), data.m_128459_("cy"), data.m_128459_("cz"));
			// Moving past the 0.09 threshold from the stored start, or either of the two listed
			// player states, breaks compose.
			if (player.m_20182_().m_82557_(start) > 0.09 || player.m_20142_() || player.m_20159_()) {
				data.m_128473_("compose_until");
				tell(player, "You moved. The face won't settle.");
				sync(player);
			} else if (now >= data.m_128454_("compose_until")) {
				data.m_128473_("compose_until");
				meter(player, "cohesion").add(80);
				fx(player, "reform", null, player.m_20182_(), player.m_20182_(), 30);
				tell(player, "You remember yourself. Hold onto that.");
				sync(player);
			}
		}
		// Once per 20 ticks: mass gains 4 with "hungry" trained, else 2 in human form or 3
		// otherwise.
		if (now % 20L == 0) {
			float old = cohesion(player);
			meter(player, "mass").add(trained(player, "hungry") ? 4
					: form(player) == 1 ? 2 : 3);
			boolean water = player.m_20070_();
			if (form(player) == 1) {
				// Human-form decay: 1.5, 1.0 or 0.5 by movement, halved with "composure", plus 2
				// in water.
				float decay = player.m_20142_() ? 1.5F
						: player.m_20184_().m_165925_() > 0.0002 ? 1.0F : 0.5F;
				if (trained(player, "composure")) decay *= 0.5F;
				if (water) decay += 2.0F;
				// Fractional decay carries over between seconds.
				float total = data.m_128457_("cohesion_fraction") + decay;
				// Example: 0.4 carried plus a decay of 2.5 (moving with composure, in water) gives
				// 2.9, so 2 cohesion is taken and 0.9 kept.
				int whole = (int) total;
				data.m_128350_("cohesion_fraction", total - whole);
				meter(player, "cohesion").add(-whole);
			} else meter(player, "cohesion").add(water ? -1 : 3);
			if (water) meter(player, "mass").add(-2);
			if (form(player) == 3) meter(player, "mass").add(-1);
			// Warns only on the second that cohesion crosses down through 30.
			if (old > 30.0F && cohesion(player) <= 30.0F && form(player) == 1) {
				tell(player, "Your smile is sliding. Compose yourself before the rest follows.");
				sound(player, SoundEvents.f_215710_, 0.6F);
			}
			// Running stats each second also refreshes modifiers after form or hardening changes.
			stats(player);
			sync(player);
		}
		// Checked every tick, so a drained bar ruptures without waiting for the next second.
		if (form(player) == 1 && cohesion(player) <= 0.0F) rupture(player);
		// Rises only when stand finds room; otherwise the timer stays expired and the attempt
		// repeats next tick.
		if (form(player) == 3 && (now >= data.m_128454_("puddle_until") || meter(player, "mass").get() < 1)
				&& stand(player, 2)) {
			data.m_128473_("puddle_until");
			tell(player, "The puddle pulls itself upright.");
		}
		if (form(player) == 4 && now >= data.m_128454_("giant_until")
				&& stand(player, 2)) data.m_128473_("giant_until");
		if (data.m_128441_("hard_until") && now >= data.m_128454_("hard_until")) {
			data.m_128473_("hard_until");
			stats(player);
			sync(player);
		}
		if (data.m_128441_("weapon_until") && now >= data.m_128454_("weapon_until")) {
			data.m_128473_("weapon_until");
			sync(player);
		}
	}

	/**
	 * Releases holds where the player is owner or target and removes its pieces even when not
	 * active; the reset below runs only when the player was in ACTIVE.
	 */
	static void cleanup(ServerPlayer player) {
		for (Hold hold : List.copyOf(HOLDS.values()))
			if (hold.owner == player || hold.target == player) release(hold);
		for (ClayMassEntity piece : pieces(player)) piece.m_146870_();
		CompoundTag data = data(player);
		if (ACTIVE.remove(player.m_20148_())) {
			// Reads the raw stored form, because form would return 0 now that the player is out of
			// ACTIVE.
			if (data.m_128451_("form") == 3 && !fits(player, player.m_20182_(), 1)) {
				// Briefly active again so the puddle can be moved somewhere with room to stand.
				ACTIVE.add(player.m_20148_());
				stand(player, 1);
				ACTIVE.remove(player.m_20148_());
			}
			for (String key : List.of("puddle_until", "giant_until", "hard_until",
					"compose_until", "weapon_until", "rupture_until"))
				data.m_128473_(key);
			data.m_128405_("form", 1);
			data.m_128405_("weapon", 0);
			removeStats(player);
			player.m_6210_();
			// An empty state tells clients the power is off.
			ClayfaceNetwork.state(player, new CompoundTag());
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on server players, so advance runs once per tick.
		if (event.phase == TickEvent.Phase.END
				&& event.player instanceof ServerPlayer player) advance(player);
	}

	@SubscribeEvent(priority = EventPriority.LOW)
	public static void hurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player)
				|| event.getAmount() <= 0.0F
				|| event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
		CompoundTag data = data(player);
		data.m_128473_("compose_until");
		meter(player, "cohesion").add(-(int) Math.ceil(Math.min(18.0F, event.getAmount() * 1.5F)));
		if (form(player) >= 2) {
			// Non-human forms take 35% less damage, 55% while hardened; an f_268745_ source or
			// m_146890_ removes the reduction. Example: 10 damage while hardened becomes 4.5.
			float resist = data.m_128454_("hard_until") > now(player) ? 0.55F : 0.35F;
			if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
					|| player.m_146890_()) resist = 0.0F;
			event.setAmount(event.getAmount() * (1.0F - resist));
			// A hit of 5 or more after reduction sheds a non-recallable 8-mass piece, at most once
			// per 40 ticks and only below 8 live pieces.
			if (event.getAmount() >= 5.0F && now(player) >= data.m_128454_("shed_at")
					&& pieces(player).size() < 8 && meter(player, "mass").get() >= 8) {
				meter(player, "mass").add(-8);
				data.m_128356_("shed_at", now(player) + 40L);
				shed(player, 8, player.m_20182_().m_82520_(0.0, 0.6, 0.0),
						new Vec3(0.12, 0.18, -0.1), false);
			}
		}
		// rupture acts only in human form, so other forms just keep the drained bar.
		if (cohesion(player) <= 0.0F) rupture(player);
		sync(player);
	}

	@SubscribeEvent
	public static void outgoing(AttackEntityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !ready(player)) return;
		// Attacks are cancelled in puddle form; otherwise they break compose, and in human form
		// each costs 4 cohesion.
		if (form(player) == 3) {
			event.setCanceled(true);
			return;
		}
		data(player).m_128473_("compose_until");
		if (form(player) == 1) meter(player, "cohesion").add(-4);
		sync(player);
	}

	@SubscribeEvent
	public static void block(PlayerInteractEvent.LeftClickBlock event) {
		// form uses the synced snapshot on the client, so these cancels apply on both sides.
		if (form(event.getEntity()) == 3) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void use(PlayerInteractEvent.RightClickBlock event) {
		if (form(event.getEntity()) == 3) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void item(PlayerInteractEvent.RightClickItem event) {
		if (form(event.getEntity()) == 3) event.setCanceled(true);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		// Resets form, weapon and four timers; weapon_until and rupture_until are left as stored.
		// The player is not yet in ACTIVE, so initialize adds them on the first ready tick.
		if (event.getEntity() instanceof ServerPlayer player) {
			data(player).m_128405_("form", 1);
			data(player).m_128405_("weapon", 0);
			for (String key : List.of("puddle_until", "giant_until", "compose_until", "hard_until"))
				data(player).m_128473_(key);
			player.m_6210_();
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) cleanup(player);
	}

	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event) {
		// Carries the original's compound, including faces, cooldowns and the initialized flag, to
		// the new player with timers cleared and form and weapon reset.
		CompoundTag data = data(event.getOriginal()).m_6426_();
		for (String key : List.of("puddle_until", "giant_until", "hard_until",
				"compose_until", "weapon_until", "rupture_until")) data.m_128473_(key);
		data.m_128405_("form", 1);
		data.m_128405_("weapon", 0);
		event.getEntity().getPersistentData().m_128365_("sbs_clayface", data);
	}

	@SubscribeEvent
	public static void track(PlayerEvent.StartTracking event) {
		// Sends the subject's current snapshot to a player who starts tracking them.
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getTarget() instanceof ServerPlayer subject)
			ClayfaceNetwork.to(player, subject, snapshot(subject));
	}

	@SubscribeEvent
	public static void stop(ServerStoppingEvent event) {
		// Reverts every online player before the shared collections are emptied.
		for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) cleanup(player);
		ACTIVE.clear();
		HOLDS.clear();
	}

	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event) {
		// The bare command prints help. Each action becomes a subcommand whose result is cast's 1
		// or 0.
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("clayface")
				.executes(context -> {
					tell(context.getSource().m_81375_(), "Bind tricks in Palladium. Human needs 40 Cohesion. Compose takes three still seconds. Recall reclaims your own shed clay. Your face is a performance.");
					return 1;
				});
		for (String action : ACTIONS)
			root.then(Commands.m_82127_(action).executes(context -> cast(
					context.getSource().m_81375_(), action)));
		event.getDispatcher().register(root);
	}
}
