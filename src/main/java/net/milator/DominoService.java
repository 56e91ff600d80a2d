/*
 * Gives players a "luck" energy bar that pays for chance-based or guaranteed dodges of arrows and
 * physical hits, a damage cushion, a lethal-hit save and four command-cast abilities. All
 * per-player state is a compound tag fetched by data(p), and its timers are absolute tick values
 * compared with ShowtimePower.now. Casts open windows (push_until, shot_until, jinx_until) that
 * the dodge and damage handlers read and consume. clear() drops those windows on logout, dimension
 * change and death, and clone copies the tag without them. A per-tick update regenerates luck.
 */
package net.milator;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class DominoService {
	public static final ResourceLocation POWER = new ResourceLocation("sbs", "domino");
	static final String TAG = "sbs_domino";
	static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
	static boolean trained(ServerPlayer p, String id) { return ShowtimePower.trained(p, POWER, id); }
	static boolean ready(ServerPlayer p) { return ShowtimePower.ready(p, POWER); }
	/**
	 * Returns null when the player has no holder for this power, so every caller must check before
	 * touching the bar.
	 */
	static EnergyBar bar(ServerPlayer p) { IPowerHolder h = ShowtimePower.holder(p, POWER); return h == null ? null : h.getEnergyBars().get("luck"); }
	static void setup(ServerPlayer p) {
		EnergyBar b = bar(p); if (b == null) return;
		// The cap is reapplied on every call, so training or losing streak changes it at once: 130
		// with streak, otherwise 100.
		int max = trained(p, "streak") ? 130 : 100; b.setOverriddenMaxValue(max); b.setMax(max);
		// The stored flag means only the very first setup fills the bar to 65, and later calls
		// leave the current value alone.
		if (!data(p).m_128471_("initialized")) { b.set(65); data(p).m_128379_("initialized", true); }
	}
	/**
	 * setup runs first so the cap and the first fill are in place before the check. A shortfall
	 * charges nothing; for example, 14 luck cannot pay a 15 cost.
	 */
	static boolean spend(ServerPlayer p, int c) { setup(p); EnergyBar b = bar(p); if (b == null || b.get() < c) return false; b.add(-c); return true; }
	static void effect(ServerPlayer p, int kind, Vec3 a, Vec3 b) { ShowtimeNetwork.effect(p, kind, a, b, 18, 0xFFEFC4); }
	static void chime(ServerPlayer p) { p.m_9236_().m_5594_(null, p.m_20183_(), SoundEvents.f_12523_, SoundSource.PLAYERS, 0.4F, 1.4F); }
	/**
	 * Only these three damage types count as physical, and any other source never reaches the
	 * melee dodge.
	 */
	static boolean physical(DamageSource s) { return s.m_276093_(DamageTypes.f_268464_) || s.m_276093_(DamageTypes.f_268566_) || s.m_276093_(DamageTypes.f_268511_); }
	// a dodge is guaranteed while a push charge is left or when the attacker is the jinxed target
	static boolean forced(ServerPlayer p, Entity t) { var d = data(p); return (d.m_128454_("push_until") > ShowtimePower.now(p) && d.m_128451_("push_uses") > 0) || (t != null && d.m_128403_("jinx") && d.m_128342_("jinx").equals(t.m_20148_()) && d.m_128454_("jinx_until") > ShowtimePower.now(p)); }
	/**
	 * Returns true when the hit should be avoided. The checks are readiness, probability training,
	 * the dodge_at cooldown and enough luck. Base chance is 0.32 for projectiles and 0.20 for
	 * melee, plus 0.10 with loaded, so a loaded melee dodge rolls under 0.30. A forced dodge skips
	 * the roll but still pays.
	 */
	static boolean dodge(ServerPlayer p, Entity t, boolean proj) {
		if (!ready(p) || !trained(p, "probability")) return false;
		setup(p); var d = data(p); long now = ShowtimePower.now(p); int cost = proj ? 12 : 15;
		// The luck check comes before the roll so a player who cannot pay never uses up a forced
		// charge.
		if (d.m_128454_("dodge_at") > now || bar(p) == null || bar(p).get() < cost) return false;
		float chance = (proj ? 0.32F : 0.20F) + (trained(p, "loaded") ? 0.10F : 0F);
		if (forced(p, t) || p.m_217043_().m_188501_() < chance) {
			if (!spend(p, cost)) return false;
			// A push charge is used up by any dodge inside its window. A jinx is removed whenever
			// the attacker matches it, even after jinx_until has passed.
			if (d.m_128454_("push_until") > now && d.m_128451_("push_uses") > 0) d.m_128405_("push_uses", d.m_128451_("push_uses") - 1);
			if (t != null && d.m_128403_("jinx") && d.m_128342_("jinx").equals(t.m_20148_())) { d.m_128473_("jinx"); d.m_128473_("jinx_until"); }
			// Dodges are spaced at least 30 ticks apart, and quiet_at pauses regeneration for 120
			// ticks.
			d.m_128356_("dodge_at", now + 30); d.m_128356_("quiet_at", now + 120); chime(p); return true;
		}
		return false;
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void projectile(ProjectileImpactEvent e) {
		// Only an arrow whose ray trace hits a server player entity is considered.
		if (e.isCanceled() || !(e.getProjectile() instanceof AbstractArrow a) || !(e.getRayTraceResult() instanceof EntityHitResult hit) || !(hit.m_82443_() instanceof ServerPlayer p)) return;
		// own arrows and player arrows that could not hurt anyway are left alone
		if (a.m_19749_() == p || (a.m_19749_() instanceof ServerPlayer owner && !(p.f_8924_.m_129799_() && owner.m_7099_(p)))) return;
		// The sideways direction is the velocity turned a quarter circle in the horizontal plane
		// (-z, 0, x), normalised, with a random sign.
		if (!dodge(p, a.m_19749_(), true)) return; var v = a.m_20184_(); var side = new Vec3(-v.f_82481_, 0, v.f_82479_).m_82541_().m_82490_(p.m_217043_().m_188499_() ? 1 : -1);
		// A vertical arrow has no horizontal part, so it falls back to +x. New velocity is 60% of
		// the old plus a sideways push of at least 0.65 or 65% of speed, plus 0.12 up; at speed 3
		// the push is 1.95. Cancelling the impact lets the arrow fly on.
		if (side.m_82556_() < 0.01) side = new Vec3(1, 0, 0); a.m_20256_(v.m_82490_(.6).m_82549_(side.m_82490_(Math.max(0.65, v.m_82553_() * .65))).m_82520_(0, .12, 0)); a.f_19864_ = true; a.f_19812_ = true; e.setCanceled(true);
		effect(p, 6, ShowtimePower.center(p), ShowtimePower.center(p).m_82549_(side.m_82490_(1.1)));
	}
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void attack(LivingAttackEvent e) {
		// Self-inflicted hits are skipped. With no attacker, t is null, so only a push charge can
		// force the dodge.
		if (e.isCanceled() || e.getAmount() <= 0 || !(e.getEntity() instanceof ServerPlayer p) || !physical(e.getSource()) || e.getSource().m_7639_() == p || !dodge(p, e.getSource().m_7639_(), false)) return;
		// Effect direction is horizontal and away from the attacker; with no attacker it is
		// opposite the player's look.
		e.setCanceled(true); var s = e.getSource().m_7639_(); var away = s == null ? p.m_20154_().m_82490_(-1) : p.m_20182_().m_82546_(s.m_20182_()).m_82542_(1, 0, 1).m_82541_();
		effect(p, 6, ShowtimePower.center(p), ShowtimePower.center(p).m_82549_(away.m_82490_(.7)));
	}
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void hurt(LivingHurtEvent e) {
		if (e.isCanceled() || e.getAmount() <= 0) return;
		// Any hurt to a ready player delays regeneration by 120 ticks. For the one damage type
		// checked, softlanding pays 20 luck to take off 8, with a 200-tick cooldown: 11 becomes 3,
		// and 5 becomes 0.
		if (e.getEntity() instanceof ServerPlayer p && ready(p)) { var d = data(p); d.m_128356_("quiet_at", ShowtimePower.now(p) + 120); if (e.getSource().m_276093_(DamageTypes.f_268671_) && trained(p, "softlanding") && d.m_128454_("landing_at") <= ShowtimePower.now(p) && spend(p, 20)) { e.setAmount(Math.max(0, e.getAmount() - 8)); d.m_128356_("landing_at", ShowtimePower.now(p) + 200); effect(p, 7, p.m_20182_(), p.m_20182_().m_82520_(0, .1, 0)); } }
		// Lucky shot is used up by the first physical or arrow hit on a valid target, adding 2
		// against players and 4 against others. LOWEST priority means it runs after handlers of
		// higher priority.
		if (e.getSource().m_7639_() instanceof ServerPlayer p && ready(p) && ShowtimePower.target(p, e.getEntity())) { var d = data(p); d.m_128356_("quiet_at", ShowtimePower.now(p) + 120); if (d.m_128454_("shot_until") > ShowtimePower.now(p) && (physical(e.getSource()) || e.getSource().m_7640_() instanceof AbstractArrow)) { d.m_128473_("shot_until"); e.setAmount(e.getAmount() + (e.getEntity() instanceof ServerPlayer ? 2 : 4)); effect(p, 8, ShowtimePower.center(e.getEntity()), ShowtimePower.center(e.getEntity()).m_82520_(0, .7, 0)); } }
	}
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void lethal(LivingDamageEvent e) {
		// Acts only when the damage would reach or pass current health. Sources carrying either of
		// the two tags are excluded.
		if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer p) || !ready(p) || !trained(p, "lastchance") || e.getAmount() < p.m_21223_() || e.getSource().m_269533_(DamageTypeTags.f_268738_) || e.getSource().m_269533_(DamageTypeTags.f_268437_)) return; var d = data(p);
		// Damage is cut to leave 2 health: at 7 health, a 20-point hit becomes 5. At 1.5 health it
		// becomes 0. The save costs 60 luck and then waits 1200 ticks.
		if (d.m_128454_("last_at") > ShowtimePower.now(p) || !spend(p, 60)) return; e.setAmount(Math.max(0, p.m_21223_() - 2)); d.m_128356_("last_at", ShowtimePower.now(p) + 1200); d.m_128356_("quiet_at", ShowtimePower.now(p) + 120); effect(p, 9, ShowtimePower.center(p), ShowtimePower.center(p).m_82520_(0, 1, 0)); ShowtimePower.tell(p, "That should have killed you. Luck is running thin.");
	}
	// while lucky shot is active, an arrow already close to the aimed target is steered straight at it
	@SubscribeEvent public static void shot(EntityJoinLevelEvent e) { if (e.getLevel().f_46443_ || !(e.getEntity() instanceof AbstractArrow a) || !(a.m_19749_() instanceof ServerPlayer p) || !ready(p) || data(p).m_128454_("shot_until") <= ShowtimePower.now(p)) return; var t = ShowtimePower.aim(p, 32, .6); if (t == null) return; var v = a.m_20184_(); var to = ShowtimePower.center(t).m_82546_(a.m_20182_()).m_82541_(); if (v.m_82556_() < .01 || to.m_82526_(v.m_82541_()) < Math.cos(Math.toRadians(6))) return; a.m_20256_(to.m_82490_(v.m_82553_())); }

	/**
	 * Returns 1 on success and 0 otherwise, which becomes the command result. Luck is spent only
	 * after name, readiness, training, cooldown and target checks pass, and only a shortfall sends
	 * a message.
	 */
	public static int cast(ServerPlayer p, String a) {
		setup(p); if (!Set.of("breakaway", "push", "luckyshot", "jinx").contains(a) || !ready(p) || !trained(p, a)) return 0; var d = data(p); long now = ShowtimePower.now(p);
		// Jinx needs an aimed target within 16 blocks, and breakaway is refused in either of the
		// two player states checked.
		if (d.m_128454_("cd_" + a) > now) return 0; var t = a.equals("jinx") ? ShowtimePower.aim(p, 16, .3) : null; if (a.equals("jinx") && t == null) return 0; if (a.equals("breakaway") && (p.m_20159_() || p.m_5803_())) return 0;
		// Costs are push 10, breakaway 15, luckyshot 20 and jinx 25.
		if (!spend(p, a.equals("push") ? 10 : a.equals("breakaway") ? 15 : a.equals("luckyshot") ? 20 : 25)) { ShowtimePower.tell(p, "Your luck needs a breather."); return 0; }
		// Cooldowns are breakaway 100, push 280, luckyshot 200 and jinx 240 ticks.
		ShowtimePower.cooldown(p, d, a, a.equals("breakaway") ? 100 : a.equals("push") ? 280 : a.equals("luckyshot") ? 200 : 240); d.m_128356_("quiet_at", now + 120);
		// The launch keeps 30% of current velocity and adds 0.85 along the horizontal look plus
		// 0.22 up. Looking straight up or down falls back to +z.
		switch (a) { case "breakaway" -> { var fwd = p.m_20154_().m_82542_(1, 0, 1).m_82541_(); if (fwd.m_82556_() < .01) fwd = new Vec3(0, 0, 1); var start = p.m_20182_(); p.m_20256_(p.m_20184_().m_82490_(.3).m_82549_(fwd.m_82490_(.85)).m_82520_(0, .22, 0)); p.f_19864_ = true; effect(p, 6, start.m_82520_(0, 1, 0), start.m_82549_(fwd.m_82490_(1.7)).m_82520_(0, 1, 0)); }
			// Sets two guaranteed dodges for 120 ticks, and each one still pays its normal dodge
			// cost.
			case "push" -> { d.m_128356_("push_until", now + 120); d.m_128405_("push_uses", 2); effect(p, 9, ShowtimePower.center(p), ShowtimePower.center(p).m_82520_(0, .4, 0)); ShowtimePower.tell(p, "Two near misses. Six seconds. Each still costs luck."); }
			case "luckyshot" -> { d.m_128356_("shot_until", now + 120); effect(p, 8, p.m_146892_(), p.m_146892_().m_82549_(p.m_20154_().m_82490_(.7))); ShowtimePower.tell(p, "Make the next shot count."); }
			// Only jinx reaches default, because the name was checked earlier, and t is non-null
			// because jinx without a target returned.
			default -> { d.m_128362_("jinx", t.m_20148_()); d.m_128356_("jinx_until", now + 100); effect(p, 8, ShowtimePower.center(t), ShowtimePower.center(t).m_82520_(0, .6, 0)); ShowtimePower.tell(p, "Their next strike gets unlucky. Five seconds."); } }
		chime(p); return 1;
	}

	// luck regenerates once a second while grounded, dry, not burning and out of combat
	static void update(ServerPlayer p) { if (ShowtimePower.holder(p, POWER) == null && !p.getPersistentData().m_128441_(TAG)) return; setup(p); if (!ready(p)) { clear(p); return; } var d = data(p); long now = ShowtimePower.now(p); if (p.f_19797_ % 20 == 0 && p.m_20096_() && !p.m_6060_() && !p.m_20072_() && d.m_128454_("quiet_at") <= now) bar(p).add(trained(p, "streak") ? 3 : 2); }
	@SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) update(p); }
	/**
	 * Cooldowns, last_at, landing_at and the initialized flag are kept, so a clear never refunds
	 * or refills luck.
	 */
	public static void clear(ServerPlayer p) { var d = data(p); for (String k : List.of("push_until", "push_uses", "shot_until", "jinx", "jinx_until")) d.m_128473_(k); }
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
	@SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
	@SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p) clear(p); }
	/**
	 * The new player gets a copy of the old tag with the same five keys removed, so cooldowns and
	 * the initialized flag carry over.
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone e) { var c = e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); for (String k : List.of("push_until", "push_uses", "shot_until", "jinx", "jinx_until")) c.m_128473_(k); e.getEntity().getPersistentData().m_128365_(TAG, c); }
	/**
	 * Registers /domino with one sub-command per ability, each running cast for the calling
	 * player.
	 */
	@SubscribeEvent public static void commands(RegisterCommandsEvent e) { var root = Commands.m_82127_("domino"); for (String a : List.of("breakaway", "push", "luckyshot", "jinx")) root.then(Commands.m_82127_(a).executes(c -> cast(c.getSource().m_81375_(), a))); e.getDispatcher().register(root); }
}
