/*
 * Manages one Yaka arrow per player. The "focus" energy bar from Palladium pays for each cast. A
 * cast, usually from /yondu, moves one arrow item out of the inventory into the player's
 * persistent "sbs_yondu" tag, spawns a YakaArrowEntity bound to the player and sets its mode. That
 * tag is the shared state: "stored_arrow" holds the item while it is out, "arrow" holds the live
 * entity's UUID, and timestamps hold cooldowns. recover reverses this on recall, dimension change,
 * death, login and logout, and whenever the tick handler finds a stored item with no live arrow.
 * The tick handler also resizes, refills and drains the bar according to the arrow's mode.
 */
package net.milator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid="sbs")
public final class YonduService
{
	public static final ResourceLocation POWER = new ResourceLocation("sbs", "yondu");

	public static boolean equipped(LivingEntity entity)
	{
		return entity.m_6844_(EquipmentSlot.HEAD).m_150930_(SidewaysMod.YONDU_FIN.get());
	}

	static boolean carried(net.minecraft.world.entity.player.Player player)
	{
		for (int i = 0; i < player.m_150109_().m_6643_(); i++)
			if (player.m_150109_().m_8020_(i).m_150930_(SidewaysMod.YAKA_ARROW.get())) return true;
		return false;
	}

	/**
	 * Returns null when Dampening blocks the power or no holder exists for POWER; every caller
	 * here treats null as the power being unavailable.
	 */
	public static IPowerHolder holder(net.minecraft.world.entity.player.Player player)
	{
		if (Dampening.blocked(player, POWER)) return null;
		return PowerManager.getPowerHandler(player).map(h -> h.getPowerHolders().get(POWER)).orElse(null);
	}

	/**
	 * An ability counts only if the holder exists, has an entry under that name and reports it
	 * unlocked; capacity, damage and speed use this to pick their trained value, and cast checks
	 * the spell name itself.
	 */
	static boolean trained(net.minecraft.world.entity.player.Player player, String ability)
	{
		IPowerHolder holder = holder(player);
		return holder != null
				&& holder.getAbilities().get(ability) != null
				&& holder.getAbilities().get(ability).isUnlocked();
	}

	static EnergyBar bar(net.minecraft.world.entity.player.Player player)
	{
		IPowerHolder holder = holder(player);
		return holder == null ? null : holder.getEnergyBars().get("focus");
	}

	/**
	 * Casting gate: the fin is worn, an arrow is either in the inventory or already out, the power
	 * is present, and none of the listed control, capture or lock states from other services
	 * apply.
	 */
	static boolean ready(ServerPlayer player)
	{
		return equipped(player) && (carried(player) || deployed(player))
				&& holder(player) != null && player.m_6084_() && !player.m_5833_()
				&& !StatueService.active(player)
				&& !CompressService.captured(player)
				&& !DeadmanGhost.active(player)
				&& !DeadmanService.controlled(player)
				&& !DeadmanService.possessing(player)
				&& !StarroService.controlled(player)
				&& !ManchesterService.locked(player)
				&& !CyborgService.autopilot(player);
	}

	/**
	 * Every cooldown and whistle stamp kept in data() is written and compared against this single
	 * value.
	 */
	static long now(ServerPlayer player)
	{
		return player.f_8924_.m_129783_().m_46467_();
	}

	/**
	 * Creates the "sbs_yondu" compound on first use, so callers can read and write it without null
	 * checks.
	 */
	static CompoundTag data(net.minecraft.world.entity.player.Player player)
	{
		CompoundTag tag = player.getPersistentData();
		if (!tag.m_128441_("sbs_yondu")) tag.m_128365_("sbs_yondu", new CompoundTag());
		return tag.m_128469_("sbs_yondu");
	}

	/**
	 * True only when both the stored item and the entity UUID are recorded, meaning an arrow is
	 * currently out.
	 */
	static boolean deployed(net.minecraft.world.entity.player.Player player)
	{
		return data(player).m_128441_("stored_arrow") && data(player).m_128403_("arrow");
	}

	/**
	 * Refuses when an item is already stored, so a player has at most one arrow out. Otherwise it
	 * stores a one-item copy of the first matching stack, remembers that slot for the return, and
	 * shrinks the stack by one.
	 */
	static boolean takeArrow(ServerPlayer player)
	{
		CompoundTag yondu = data(player);
		if (yondu.m_128441_("stored_arrow")) return false;
		for (int i = 0; i < player.m_150109_().m_6643_(); i++)
		{
			ItemStack stack = player.m_150109_().m_8020_(i);
			if (stack.m_150930_(SidewaysMod.YAKA_ARROW.get()))
			{
				yondu.m_128365_("stored_arrow", stack.m_255036_(1).m_41739_(new CompoundTag()));
				yondu.m_128405_("return_slot", i);
				stack.m_41774_(1);
				player.m_150109_().m_6596_();
				return true;
			}
		}
		return false;
	}

	/**
	 * First discards the live arrow, searching every server level by UUID because it may be in
	 * another dimension. Then it returns the stored item: to its original slot if that slot is in
	 * range and empty, else to a free slot, else to an empty offhand. If all of these are taken,
	 * the item stays stored and the notice is shown once; a later successful return clears
	 * "return_notice". Returns true only when the item was handed back.
	 */
	static boolean recover(ServerPlayer player)
	{
		CompoundTag yondu = data(player);
		if (yondu.m_128403_("arrow"))
		{
			UUID id = yondu.m_128342_("arrow");
			yondu.m_128473_("arrow");
			for (ServerLevel level : player.f_8924_.m_129785_())
			{
				Entity entity = level.m_8791_(id);
				if (entity instanceof YakaArrowEntity) entity.m_146870_();
			}
		}
		if (!yondu.m_128441_("stored_arrow") || !player.m_6084_()) return false;
		ItemStack stack = ItemStack.m_41712_(yondu.m_128469_("stored_arrow"));
		// An empty stored stack is dropped here rather than retried on every tick.
		if (stack.m_41619_())
		{
			yondu.m_128473_("stored_arrow");
			return false;
		}
		int slot = yondu.m_128451_("return_slot");
		if (slot >= 0 && slot < player.m_150109_().m_6643_()
				&& player.m_150109_().m_8020_(slot).m_41619_())
			player.m_150109_().m_6836_(slot, stack);
		else if (player.m_150109_().m_36062_() < 0 || !player.m_150109_().m_36054_(stack))
		{
			if (!player.m_21206_().m_41619_())
			{
				if (!yondu.m_128471_("return_notice"))
				{
					tell(player, "Arrow recalled safely. Free an inventory slot to receive it.");
					yondu.m_128379_("return_notice", true);
				}
				return false;
			}
			player.m_8061_(EquipmentSlot.OFFHAND, stack);
		}
		yondu.m_128473_("stored_arrow");
		yondu.m_128473_("return_slot");
		yondu.m_128473_("return_notice");
		player.m_150109_().m_6596_();
		player.f_36096_.m_38946_();
		return true;
	}

	/**
	 * Only the arrow recorded for this player triggers a return; any other arrow entity is simply
	 * removed.
	 */
	static void finish(ServerPlayer player, YakaArrowEntity entity)
	{
		if (data(player).m_128403_("arrow") && data(player).m_128342_("arrow").equals(entity.m_20148_()))
			recover(player);
		entity.m_146870_();
	}

	static int capacity(net.minecraft.world.entity.player.Player player)
	{
		return trained(player, "mastery") ? 180 : 100;
	}

	static float damage(net.minecraft.world.entity.player.Player player)
	{
		return trained(player, "piercing") ? 32F : 24F;
	}

	static double speed(net.minecraft.world.entity.player.Player player)
	{
		return trained(player, "speed") ? 2.6 : 1.8;
	}

	static void tell(ServerPlayer player, String message)
	{
		player.m_5661_(Component.m_237113_("[Yaka] " + message), true);
	}

	/**
	 * Resolves the UUID in the player's current level only and rejects an arrow owned by someone
	 * else or failing the m_213877_ check, so an arrow left in another dimension reads as null.
	 */
	static YakaArrowEntity arrow(ServerPlayer player)
	{
		CompoundTag yondu = data(player);
		if (!yondu.m_128403_("arrow")) return null;
		Entity entity = player.m_284548_().m_8791_(yondu.m_128342_("arrow"));
		return entity instanceof YakaArrowEntity arrow
				&& arrow.ownerId().equals(player.m_20148_()) && !arrow.m_213877_() ? arrow : null;
	}

	/**
	 * Plays one whistle now and stamps now+3; tick plays a second, lower-pitched whistle when the
	 * clock equals that stamp exactly.
	 */
	static void whistle(ServerPlayer player)
	{
		player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12212_.get(),
				SoundSource.PLAYERS, 0.8F, 1.7F);
		data(player).m_128356_("whistle", now(player) + 3);
	}

	/**
	 * True when a block-collider ray from a to b hits nothing; fluids are ignored.
	 */
	static boolean clear(ServerPlayer player, Vec3 a, Vec3 b)
	{
		return player.m_9236_().m_45547_(new ClipContext(a, b, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).m_6662_() == HitResult.Type.MISS;
	}

	/**
	 * Only mobs and players qualify. Players are excluded when m_7500_ holds or when they are
	 * active Deadman ghosts, owned entities, captured ones and statues are skipped, and
	 * TwiceService can veto any target.
	 */
	static boolean target(ServerPlayer player, LivingEntity entity)
	{
		return (entity instanceof Mob || entity instanceof net.minecraft.world.entity.player.Player)
				&& !(entity instanceof net.minecraft.world.entity.player.Player p && p.m_7500_())
				&& !(entity instanceof net.minecraft.world.entity.player.Player p && DeadmanGhost.active(p))
				&& TwiceService.validTarget(player, entity)
				&& !(entity instanceof OwnableEntity owned && owned.m_21805_() != null)
				&& !CompressService.captured(entity)
				&& !StatueService.active(entity);
	}

	/**
	 * Aims at 55% of the entity's height above its position instead of at its feet.
	 */
	static Vec3 center(LivingEntity entity)
	{
		return entity.m_20182_().m_82520_(0, entity.m_20206_() * 0.55, 0);
	}

	/**
	 * Merges the level's entity query with a scan of the level's players, keyed by UUID so a
	 * player found by both counts once; query results keep their order first.
	 */
	static List<LivingEntity> nearby(ServerPlayer player, AABB box)
	{
		Map<UUID, LivingEntity> found = new LinkedHashMap<>();
		for (LivingEntity entity : player.m_284548_().m_45976_(LivingEntity.class, box))
			found.put(entity.m_20148_(), entity);
		for (ServerPlayer other : player.m_284548_().m_6907_())
			if (other.m_20191_().m_82381_(box)) found.put(other.m_20148_(), other);
		return new ArrayList<>(found.values());
	}

	/**
	 * Casts 32 blocks along the view; on a block hit it steps back 0.18 blocks toward the eye, so
	 * the point sits in front of the surface rather than inside it.
	 */
	static Vec3 aimPoint(ServerPlayer player)
	{
		Vec3 start = player.m_146892_();
		Vec3 end = start.m_82549_(player.m_20154_().m_82490_(32));
		HitResult block = player.m_9236_().m_45547_(new ClipContext(start, end,
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return block.m_6662_() == HitResult.Type.MISS ? end
				: block.m_82450_().m_82546_(player.m_20154_().m_82490_(0.18));
	}

	/**
	 * Picks the qualifying entity whose box, grown by 0.30, the eye-to-aimPoint segment enters
	 * nearest the eye and which passes m_142582_. Because distance starts at the aim point itself,
	 * entities behind the wall that stopped the ray are never chosen. The search box is the
	 * segment's bounds grown by 0.55.
	 */
	static LivingEntity aimTarget(ServerPlayer player)
	{
		Vec3 start = player.m_146892_();
		Vec3 end = aimPoint(player);
		LivingEntity best = null;
		double distance = start.m_82557_(end);
		for (LivingEntity candidate : nearby(player,
				new AABB(start, end).m_82400_(0.55)))
		{
			if (!target(player, candidate)) continue;
			Optional<Vec3> hit = candidate.m_20191_().m_82400_(0.30).m_82371_(start, end);
			if (hit.isPresent() && start.m_82557_(hit.get()) < distance && player.m_142582_(candidate))
			{
				best = candidate;
				distance = start.m_82557_(hit.get());
			}
		}
		return best;
	}

	// Arrow modes: 0 guide, 1 sweep, 2 standby, 3 recall, 4 sentry
	public static int cast(ServerPlayer player, String spell)
	{
		// Unknown spell names return 0; a 1 tells the command that it succeeded.
		if (!Set.of("guide", "sweep", "sentry", "recall").contains(spell)) return 0;
		// Recall skips ready(), cost and cooldowns: a live arrow is switched to mode 3 and
		// whistled back, otherwise any stored item is returned directly.
		if (spell.equals("recall"))
		{
			YakaArrowEntity arrow = arrow(player);
			if (arrow == null) return recover(player) ? 1 : 0;
			if (arrow.mode() != 3) arrow.mode(3);
			whistle(player);
			return 1;
		}
		// A stored item whose entity is gone is returned first; if that fails, for example on a
		// full inventory, the cast is refused.
		if (data(player).m_128441_("stored_arrow") && arrow(player) == null)
		{
			recover(player);
			if (data(player).m_128441_("stored_arrow")) return 0;
		}
		if (!ready(player) || !trained(player, spell))
		{
			tell(player, "Wear the fin, carry a Yaka arrow, and unlock the ability in Palladium.");
			return 0;
		}
		var bar = bar(player);
		CompoundTag yondu = data(player);
		if (now(player) < yondu.m_128454_("input_cd")) return 0;
		YakaArrowEntity arrow = arrow(player);
		// Repeating guide on a guiding arrow, or sentry on a sentry arrow, parks it in standby
		// (mode 2) at no focus cost; only the input cooldown is set.
		if (spell.equals("guide") && arrow != null && arrow.mode() == 0
				|| spell.equals("sentry") && arrow != null && arrow.mode() == 4)
		{
			arrow.mode(2);
			yondu.m_128356_("input_cd", now(player) + MutationService.cooldown(player, 6));
			tell(player, "Arrow standing by. Whistle again to guide it.");
			return 1;
		}
		// Sweep costs 20, sentry 10 and guide 5, so a full 100 bar covers five sweeps before any
		// recharge.
		int cost = spell.equals("sweep") ? 20 : spell.equals("sentry") ? 10 : 5;
		if (bar == null || bar.get() < cost)
		{
			tell(player, "Let your focus recover.");
			return 0;
		}
		if (spell.equals("sweep") && now(player) < yondu.m_128454_("sweep_cd"))
		{
			tell(player, "Ravager Sweep is recovering.");
			return 0;
		}
		if (arrow == null)
		{
			if (!takeArrow(player)) return 0;
			arrow = new YakaArrowEntity(SidewaysMod.YAKA_ENTITY.get(), player.m_9236_());
			arrow.bind(player);
			arrow.m_146884_(player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.7)));
			// If the level rejects the spawn, recover puts the taken item back, and nothing is
			// charged.
			if (!player.m_284548_().m_7967_(arrow))
			{
				recover(player);
				return 0;
			}
			yondu.m_128362_("arrow", arrow.m_20148_());
		}
		// The mode, the sweep reset and the cost apply both to a new arrow and to retasking one
		// that is already out.
		arrow.mode(spell.equals("sweep") ? 1
				: spell.equals("sentry") ? 4 : 0);
		arrow.resetSweep();
		bar.add(-cost);
		if (spell.equals("sentry"))
			tell(player, "Sentry active: attacks players and mobs within 20 blocks. Whistle Sentry again for standby.");
		// Both cooldowns pass through MutationService, so 6 and 160 are base values that it may
		// adjust.
		yondu.m_128356_("input_cd", now(player) + MutationService.cooldown(player, 6));
		if (spell.equals("sweep")) yondu.m_128356_("sweep_cd", now(player) + MutationService.cooldown(player, 160));
		whistle(player);
		return 1;
	}

	/**
	 * Acts only for server players, in the END phase.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player)) return;
		// Returns a stored item whose arrow no longer resolves, such as one left behind in another
		// level.
		if (data(player).m_128441_("stored_arrow") && (!deployed(player) || arrow(player) == null))
			recover(player);
		var bar = bar(player);
		if (bar == null) return;
		// Capacity is applied on every tick, so unlocking mastery raises the maximum from 100 to
		// 180 at once; the "initialized" flag fills the bar only the first time.
		int capacity = capacity(player);
		bar.setOverriddenMaxValue(capacity);
		bar.setMax(capacity);
		if (!data(player).m_128471_("initialized"))
		{
			bar.set(capacity);
			data(player).m_128379_("initialized", true);
		}
		if (now(player) == data(player).m_128454_("whistle"))
			player.m_9236_().m_5594_(null, player.m_20183_(),
					SoundEvents.f_12212_.get(), SoundSource.PLAYERS, 0.6F, 1.25F);
		// Whenever f_19797_ is a multiple of 10, the bar changes by +3 with no arrow out, +1 in
		// standby, 0 while recalling, and -2 for guide, sweep or an engaged sentry. An idle sentry
		// loses 1 only on multiples of 20. With no arrow out, an empty 100 bar refills after 34
		// steps, about 340 counts.
		if (player.f_19797_ % 10 == 0)
		{
			YakaArrowEntity arrow = arrow(player);
			bar.add(arrow == null ? 3
					: arrow.mode() == 2 ? 1
					: arrow.mode() == 3 ? 0
					: arrow.mode() == 4
					&& !arrow.engaged() ? player.f_19797_ % 20 == 0 ? -1 : 0 : -2);
			// At zero focus the arrow is sent home once; mode 3 then stops both the drain and this
			// message.
			if (bar.get() <= 0 && arrow != null && arrow.mode() != 3)
			{
				arrow.mode(3);
				tell(player, "Out of focus. Recalling arrow.");
			}
		}
	}

	/**
	 * The arrow is returned whenever the player changes dimension, dies, logs out or logs in.
	 */
	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player) recover(player);
	}

	@SubscribeEvent
	public static void death(LivingDeathEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player) recover(player);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player) recover(player);
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event)
	{
		if (event.getEntity() instanceof ServerPlayer player) recover(player);
	}

	/**
	 * The new player copy keeps the cooldowns and the stored item but not the old arrow UUID, and
	 * the original loses both keys. Only the copy can then get the item back, which its tick
	 * handler does.
	 */
	@SubscribeEvent
	public static void clone(PlayerEvent.Clone event)
	{
		CompoundTag copy = data(event.getOriginal()).m_6426_();
		copy.m_128473_("arrow");
		event.getEntity().getPersistentData().m_128365_("sbs_yondu", copy);
		data(event.getOriginal()).m_128473_("stored_arrow");
		data(event.getOriginal()).m_128473_("arrow");
	}

	/**
	 * Registers /yondu with the four spell names, each calling cast for the source's player and
	 * returning its 0 or 1.
	 */
	@SubscribeEvent
	public static void commands(RegisterCommandsEvent event)
	{
		var root = Commands.m_82127_("yondu");
		for (String spell : List.of("guide", "sweep", "sentry", "recall"))
			root.then(Commands.m_82127_(spell).executes(context ->
					cast(context.getSource().m_81375_(), spell)));
		event.getDispatcher().register(root);
	}
}
