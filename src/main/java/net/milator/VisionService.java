/*
 * Runs a "vision" power on the server: a phasing state, a held beam, a dense mode that reshapes
 * attributes, melee and area strikes, a mind-release touch, a charged shot and a still-standing
 * energy refill. Everything runs off a "stone" energy bar and a compound tag in each player's
 * persistent data. Commands route to cast, which checks cost and cooldown, writes timestamps such
 * as phase_until, beam_until and charge_until, and returns. The per-tick update then acts on those
 * timestamps, drains or refills energy and calls sync, which throttles state packets. Forge event
 * handlers block actions while phased and reset state on logout, death, dimension change, respawn
 * and server stop.
 */
package net.milator;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class VisionService {
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "vision");
    /**
     * Key of the compound tag under the player's persistent data that holds every state field this
     * class reads and writes.
     */
    static final String TAG = "sbs_vision";
    /**
     * Client-side copy of each player's last received snapshot, keyed by UUID. phased reads it
     * when running on the client, where the persistent tag is not consulted.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /**
     * Players that setup has registered. cleanup removes them, and the server-stop handler
     * iterates a copy of them.
     */
    static final Map<UUID, ServerPlayer> LIVE = new HashMap<>();
    /**
     * LAST_STATE and LAST_SYNC together let sync skip sending an unchanged snapshot until 20 ticks
     * have passed.
     */
    static final Map<UUID, CompoundTag> LAST_STATE = new HashMap<>(); static final Map<UUID, Long> LAST_SYNC = new HashMap<>();
    /**
     * Order matters: index i here is paired with vals[i] in modifiers, so adding or reordering an
     * entry means editing both arrays.
     */
    static final String[] ATTRS = {"minecraft:generic.max_health","minecraft:generic.armor","minecraft:generic.armor_toughness","minecraft:generic.attack_damage","minecraft:generic.knockback_resistance","minecraft:generic.movement_speed","palladium:flight_speed","palladium:levitation_speed"};

    static CompoundTag data(ServerPlayer p) { return ShowtimePower.data(p, TAG); }
    static long now(ServerPlayer p) { return ShowtimePower.now(p); }
    static IPowerHolder holder(ServerPlayer p) { return ShowtimePower.holder(p, POWER); }
    static boolean ready(ServerPlayer p) { return ShowtimePower.ready(p, POWER); }
    static boolean trained(ServerPlayer p, String s) { return ShowtimePower.trained(p, POWER, s); }
    /**
     * Returns null when the player has no holder for this power. Callers such as spend and setup
     * check for that first.
     */
    static EnergyBar bar(ServerPlayer p) { IPowerHolder h = holder(p); return h == null ? null : h.getEnergyBars().get("stone"); }
    static FlightHandler flight(Player p) { return ((PalladiumPlayerExtension)p).palladium$getFlightHandler(); }

    /**
     * On the client the answer comes from the synced CLIENT snapshot. On the server, phasing means
     * phase_until is present, and the persistent tag's existence is checked before it is read.
     */
    public static boolean phased(Player p) { if (p == null || !p.m_6084_() || p.m_5833_()) return false; if (p.m_9236_().f_46443_) return CLIENT.containsKey(p.m_20148_()) && CLIENT.get(p.m_20148_()).m_128471_("phase"); return p instanceof ServerPlayer sp && p.getPersistentData().m_128441_(TAG) && data(sp).m_128441_("phase_until"); }
    static boolean dense(ServerPlayer p) { return data(p).m_128471_("dense"); }

    /**
     * Sets the bar's maximum to 320 with "mastery" trained, otherwise 240. Only on the first run
     * (the "initialized" flag) is the bar filled to that maximum, and a RoguePowerHolder is left
     * unfilled. Being called every tick keeps the maximum current after mastery is trained.
     */
    static void setup(ServerPlayer p) { EnergyBar b = bar(p); if (b == null) return; int max = trained(p,"mastery") ? 320 : 240; b.setMax(max); b.setOverriddenMaxValue(max); if (!data(p).m_128471_("initialized")) { if (!(holder(p) instanceof RoguePowerHolder)) b.set(max); data(p).m_128379_("initialized", true); } LIVE.put(p.m_20148_(), p); }
    /**
     * Fails without side effects if there is no bar, the bar holds less than c, or cd_<a> is still
     * in the future. On success it deducts c, records the cooldown, and pushes quiet_at 40 ticks
     * ahead, which pauses passive refill and blocks recalibrate.
     */
    static boolean spend(ServerPlayer p, String a, int c, int cd) { if (bar(p) == null || bar(p).get() < c || data(p).m_128454_("cd_" + a) > now(p)) return false; bar(p).add(-c); ShowtimePower.cooldown(p, data(p), a, cd); data(p).m_128356_("quiet_at", now(p) + 40); return true; }
    static void sound(ServerPlayer p, SoundEvent s, float pitch) { p.m_9236_().m_5594_(null, p.m_20183_(), s, SoundSource.PLAYERS, 0.55f, pitch); }

    /**
     * Applies the vals bonuses through modifiers whose UUIDs are derived from the attribute name,
     * so the same id is found again on every call and after restarts. A modifier is only replaced
     * when its amount differs. Health keeps its fraction of the maximum: 10/20 health with max
     * rising by 16 becomes 0.5 × 36 = 18. Calling with on=false is a no-op unless stats_applied is
     * set. The final step drops any flight type the player no longer has available.
     */
    static void modifiers(ServerPlayer p, boolean on) { if (!on && !data(p).m_128471_("stats_applied")) return; data(p).m_128379_("stats_applied", on); boolean dense = on && dense(p); double[] vals = {16,dense?24:12,4,dense?10:5,dense?.85:.25,dense?-.025:0,on?(dense?.4:(trained(p,"mastery")?1.25:.95)):0,on?(dense?.12:.22):0}; float oldMax = p.m_21233_(); float ratio = p.m_21223_()/Math.max(1.0f, oldMax); for (int i=0; i<ATTRS.length; i++) { Attribute a = ForgeRegistries.ATTRIBUTES.getValue(new ResourceLocation(ATTRS[i])); AttributeInstance inst = a == null ? null : p.m_21051_(a); if (inst == null) continue; UUID id = UUID.nameUUIDFromBytes(("sbs:vision/"+ATTRS[i]).getBytes(StandardCharsets.UTF_8)); double value = on ? vals[i] : 0; AttributeModifier old = inst.m_22111_(id); if (old == null || old.m_22218_() != value) { inst.m_22120_(id); if (value != 0) inst.m_22118_(new AttributeModifier(id, "Vision density", value, AttributeModifier.Operation.ADDITION)); } } if (p.m_21233_() != oldMax) p.m_21153_(Math.min(p.m_21233_(), ratio*p.m_21233_())); if (FlightHandler.getAvailableFlightType(p) == FlightHandler.FlightType.NONE && flight(p).getFlightType().isNotNull()) flight(p).setFlightType(FlightHandler.FlightType.NONE); }

    /**
     * Shifts the player's bounding box to v and requires all of the following: the bottom is more
     * than one block above the world floor and the top is below the build limit, the box is inside
     * the world border, it covers loaded chunks, it collides with nothing, and it holds no liquid.
     */
    static boolean safe(ServerPlayer p, Vec3 v) { ServerLevel l = p.m_284548_(); AABB b = p.m_20191_().m_82383_(v.m_82546_(p.m_20182_())); return b.f_82289_ > l.m_141937_()+1 && b.f_82292_ < l.m_151558_() && l.m_6857_().m_61935_(b) && l.m_46832_(BlockPos.m_274561_(b.f_82288_,b.f_82289_,b.f_82290_), BlockPos.m_274561_(b.f_82291_,b.f_82292_,b.f_82293_)) && l.m_45756_(p, b) && !l.m_46855_(b); }
    /**
     * Stores the position with the dimension id under a prefix ("start_", "safe_", "rest_"), so
     * remembered can reject a point saved in another dimension.
     */
    static void remember(ServerPlayer p, String prefix) { CompoundTag d = data(p); d.m_128347_(prefix+"x", p.m_20185_()); d.m_128347_(prefix+"y", p.m_20186_()); d.m_128347_(prefix+"z", p.m_20189_()); d.m_128359_(prefix+"dim", p.m_9236_().m_46472_().m_135782_().toString()); }
    /**
     * Returns null when the saved dimension differs from the current one, or when nothing was
     * saved under the prefix and the read dimension string does not match.
     */
    static Vec3 remembered(ServerPlayer p, String prefix) { CompoundTag d = data(p); return d.m_128461_(prefix+"dim").equals(p.m_9236_().m_46472_().m_135782_().toString()) ? new Vec3(d.m_128459_(prefix+"x"), d.m_128459_(prefix+"y"), d.m_128459_(prefix+"z")) : null; }
    // Searches growing rings around the player, then falls back to the remembered safe and start spots.
    static Vec3 exitPosition(ServerPlayer p) { if (safe(p, p.m_20182_())) return p.m_20182_(); for (int r=0; r<=3; r++) for (int dy : new int[]{0,1,-1,2,-2,3,-3}) for (int dx=-r; dx<=r; dx++) for (int dz=-r; dz<=r; dz++) if (Math.max(Math.abs(dx), Math.abs(dz))==r) { Vec3 v = p.m_20182_().m_82520_(dx,dy,dz); if (safe(p,v)) return v; } for (String prefix : new String[]{"safe_","start_"}) { Vec3 v = remembered(p, prefix); if (v != null && safe(p, v)) return v; } return null; }
    /**
     * Returns true at once when no phase is active. While an exit is pending and its retry time
     * has not come, it fails unless the current spot is safe. If no exit spot is found, the phase
     * is held for 2 more ticks and retried 10 ticks later. On success it moves the player only if
     * the exit is more than about 0.03 blocks away, zeroes velocity, restores the saved physics
     * flags, and starts a 100-tick phase cooldown. The force argument does not change the outcome.
     */
    static boolean endPhase(ServerPlayer p, boolean force) { CompoundTag d = data(p); if (!(d.m_128441_("phase_until") || VisionPhase.FLAGS.containsKey(p))) return true; if (d.m_128471_("exit_pending") && d.m_128454_("exit_retry_at") > now(p) && !safe(p, p.m_20182_())) return false; Vec3 exit = exitPosition(p); if (exit == null) { d.m_128356_("phase_until", now(p) + 2); d.m_128379_("exit_pending", true); d.m_128356_("exit_retry_at", now(p) + 10); return false; } d.m_128473_("phase_until"); d.m_128473_("exit_pending"); if (p.m_20182_().m_82557_(exit) > .001) { p.f_8906_.m_9774_(exit.f_82479_, exit.f_82480_, exit.f_82481_, p.m_146908_(), p.m_146909_()); p.m_20256_(Vec3.f_82478_); } VisionPhase.restore(p); d.m_128473_("phase_baseline"); ShowtimePower.cooldown(p, d, "phase", 100); d.m_128356_("quiet_at", now(p) + 40); sync(p); return true; }
    /**
     * Acts as a toggle: if already phased, it tries to exit. Entering costs 18 energy and is
     * refused while glide-locked, riding, or standing somewhere unsafe. It cancels dense, beam,
     * charge and recalibration. The pre-phase physics and gravity flags are saved in
     * phase_baseline so they can be restored even after a relog. The phase lasts 400 ticks with
     * mastery, otherwise 240.
     */
    static int phase(ServerPlayer p) { if (data(p).m_128441_("phase_until")) return endPhase(p,false) ? 1:0; if (GlideService.locked(p) || p.m_20159_() || !safe(p, p.m_20182_()) || !spend(p, "phase", 18, 0)) return 0; CompoundTag d = data(p); d.m_128379_("dense", false); d.m_128473_("beam_until"); d.m_128473_("charge_until"); d.m_128473_("recalibrate_until"); remember(p,"start_"); remember(p,"safe_"); CompoundTag base = new CompoundTag(); base.m_128379_("physics", p.f_19794_); base.m_128379_("gravity", p.m_20068_()); d.m_128365_("phase_baseline", base); d.m_128356_("phase_until", now(p)+(trained(p,"mastery")?400:240)); modifiers(p,true); if (flight(p).getFlightType()==FlightHandler.FlightType.NONE) flight(p).setFlightType(FlightHandler.FlightType.LEVITATION); p.m_5810_(); p.m_6915_(); VisionPhase.refresh(p); sync(p); sound(p, SoundEvents.f_276532_, .7f); return 1; }

    /**
     * Start point for visual effects, 0.28 blocks ahead of the eyes along the look direction and
     * 0.16 blocks up.
     */
    static Vec3 forehead(ServerPlayer p) { return p.m_146892_().m_82549_(p.m_20154_().m_82490_(.28)).m_82520_(0, .16, 0); }
    /**
     * Casts from the eyes along the look vector for r blocks against block colliders, ignoring
     * fluids, and returns where the ray stops.
     */
    static Vec3 beamEnd(ServerPlayer p, double r) { Vec3 s = p.m_146892_(); return p.m_9236_().m_45547_(new ClipContext(s, s.m_82549_(p.m_20154_().m_82490_(r)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_(); }
    /**
     * Keeps living entities whose slightly inflated box is crossed by the eye-to-end segment and
     * that pass ShowtimePower.target. The first 32 found are sorted by distance, and only the
     * nearest three are hit.
     */
    static List<LivingEntity> along(ServerPlayer p, Vec3 end) { Vec3 s = p.m_146892_(); return p.m_284548_().m_6443_(LivingEntity.class, new AABB(s,end).m_82400_(.4), e -> ShowtimePower.target(p,e) && e.m_20191_().m_82400_(.2).m_82371_(s,end).isPresent()).stream().limit(32).sorted(Comparator.comparingDouble(p::m_20280_)).limit(3).toList(); }
    /**
     * Charged shots reach 64 blocks and deal 14 to players and 60 to others. Normal beam ticks
     * reach 40 blocks and deal 4 and 16. A target for which the skip check is true takes nothing.
     * The end point is returned for effects.
     */
    static Vec3 fire(ServerPlayer p, boolean charge) { Vec3 e = beamEnd(p, charge ? 64 : 40); for (LivingEntity t : along(p,e)) { if (t.m_21254_()) continue; t.m_6469_(p.m_269291_().m_269104_(p, p), t instanceof Player ? (charge?14:4) : (charge?60:16)); } return e; }
    /**
     * With consider=false this defers to ShowtimePower.aim over 4 blocks. Otherwise it picks the
     * nearest other living entity whose box meets the 4-block look ray with a clear line of sight.
     * When nothing qualifies it returns the caster.
     */
    static LivingEntity touch(ServerPlayer p, boolean consider) { if (!consider) return ShowtimePower.aim(p, 4, .2); Vec3 s = p.m_146892_(), e = s.m_82549_(p.m_20154_().m_82490_(4)); return (LivingEntity) p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(5), t -> t != p && t.m_6084_() && t.m_20191_().m_82400_(.2).m_82371_(s,e).isPresent() && ShowtimePower.clear(p,s,t.m_146892_())).stream().min(Comparator.comparingDouble(p::m_20280_)).orElse(p); }

    /**
     * Costs 25 energy with a 240-tick cooldown, and only when the target is held by Starro or
     * Manchester control, has a Manchester mental entry, or has one of the three listed effects.
     * Each of those holds is then released and the effects removed.
     */
    static int restoreMind(ServerPlayer p) { LivingEntity t = touch(p,true); boolean entranced = StarroService.controlled(t) || ManchesterService.CONTROLS.containsKey(t.m_20148_()) || ManchesterService.MENTAL.containsKey(t.m_20148_()) || t.m_21023_(MobEffects.f_19604_) || t.m_21023_(MobEffects.f_19610_) || t.m_21023_(MobEffects.f_216964_); if (!entranced || !spend(p,"restore",25,240)) return 0; if (StarroService.controlled(t)) StarroService.release(t,true); ManchesterService.Control control = ManchesterService.CONTROLS.get(t.m_20148_()); if (control != null) ManchesterService.end(control,true); ManchesterService.Mental mental = ManchesterService.MENTAL.get(t.m_20148_()); if (mental != null) ManchesterService.finishMental(mental,true); t.m_21195_(MobEffects.f_19604_); t.m_21195_(MobEffects.f_19610_); t.m_21195_(MobEffects.f_216964_); VisionNetwork.effect(p, 4, forehead(p), t.m_146892_(), 20); sound(p, SoundEvents.f_144243_, 1.3f); return 1; }

    /**
     * Order of checks matters: exiting a phase and "dismiss" run before the ready/trained test, so
     * a player can always drop out. While phased, only breach is allowed. Beam is held by repeated
     * calls, each extending beam_until by 4 ticks; update charges 8 energy per hit and syncs only
     * when the beam starts. Turning dense off is free, while turning it on costs 12. Breach checks
     * range (squared distance ≤ 16, so 4 blocks) only after endPhase succeeds. Convergence sets a
     * 35-tick charge that update fires. Recalibrate only opens a 60-tick rest window at the
     * current spot.
     */
    public static int cast(ServerPlayer p, String a) { if (a.equals("phase") && data(p).m_128441_("phase_until")) return endPhase(p,false) ? 1:0; if (a.equals("dismiss")) { endPhase(p,true); data(p).m_128379_("dense", false); data(p).m_128473_("beam_until"); data(p).m_128473_("charge_until"); data(p).m_128473_("recalibrate_until"); sync(p); return 1; } if (!ready(p) || !trained(p,a)) return 0; setup(p); CompoundTag d = data(p); if (a.equals("phase")) return phase(p); if (phased(p) && !a.equals("breach")) { ShowtimePower.tell(p, "Become solid to use the Mind Stone or strike."); return 0; } if (a.equals("beam")) { if (d.m_128441_("charge_until") || dense(p) || bar(p).get() < 8) return 0; boolean start = d.m_128454_("beam_until") <= now(p); d.m_128356_("beam_until", now(p)+4); d.m_128473_("recalibrate_until"); if (start) sync(p); return 1; } if (a.equals("dense")) { if (dense(p)) { d.m_128379_("dense", false); modifiers(p,true); sync(p); return 1; } if (!spend(p,a,12,20)) return 0; d.m_128379_("dense", true); d.m_128473_("beam_until"); d.m_128473_("charge_until"); d.m_128473_("recalibrate_until"); modifiers(p,true); VisionNetwork.effect(p,2,p.m_20182_(),p.m_20182_(),16); sync(p); return 1; } if (a.equals("breach")) { LivingEntity t = touch(p,false); if (t == null || bar(p).get() < 30 || d.m_128454_("cd_breach") > now(p)) return 0; if (!endPhase(p,false) || p.m_20280_(t) > 16 || !ShowtimePower.clear(p,p.m_146892_(),t.m_146892_()) || !spend(p,a,30,160)) return 0; t.m_6469_(p.m_269291_().m_269075_(p), t instanceof Player ? 9 : 30); VisionNetwork.effect(p,3,t.m_20182_(),t.m_146892_(),18); sound(p, SoundEvents.f_12057_, .7f); return 1; } if (a.equals("shockwave")) { if (!dense(p) || !p.m_20096_() || !spend(p,a,40,240)) return 0; for (LivingEntity t : ShowtimePower.nearby(p,6).stream().limit(12).toList()) if (ShowtimePower.clear(p,p.m_146892_(),t.m_20191_().m_82399_())) { t.m_6469_(p.m_269291_().m_269075_(p), t instanceof Player ? 6 : 22); t.m_147240_(.9, p.m_20185_()-t.m_20185_(), p.m_20189_()-t.m_20189_()); } VisionNetwork.effect(p,2,p.m_20182_(),p.m_20182_().m_82520_(0,1,0),28); sound(p, SoundEvents.f_12058_, .55f); return 1; } if (a.equals("restore")) return restoreMind(p); if (a.equals("convergence")) { if (d.m_128441_("charge_until") || dense(p) || !spend(p,a,70,500)) return 0; d.m_128473_("beam_until"); d.m_128473_("recalibrate_until"); d.m_128356_("charge_until", now(p)+35); sync(p); sound(p, SoundEvents.f_11739_, .65f); return 1; } if (a.equals("recalibrate")) { if (dense(p) || d.m_128441_("charge_until") || bar(p).get() >= bar(p).getMax() || d.m_128454_("quiet_at") > now(p) || d.m_128454_("cd_recalibrate") > now(p)) return 0; if (!d.m_128441_("recalibrate_until")) { remember(p,"rest_"); d.m_128356_("recalibrate_until", now(p)+60); d.m_128473_("beam_until"); sync(p); } return 1; } return 0; }

    /**
     * Builds the state sent to clients: flags, remaining phase and charge ticks clamped at zero,
     * the flight type name, and, while beaming, the 40-block beam end for rendering.
     */
    static CompoundTag snapshot(ServerPlayer p) { CompoundTag d = data(p), s = new CompoundTag(); s.m_128379_("active", ready(p)); s.m_128379_("dense", ready(p) && dense(p)); s.m_128379_("phase", d.m_128441_("phase_until")); s.m_128405_("phase_left", (int)Math.max(0, d.m_128454_("phase_until")-now(p))); s.m_128405_("charge_left", (int)Math.max(0,d.m_128454_("charge_until")-now(p))); s.m_128379_("recalibrating", d.m_128441_("recalibrate_until")); s.m_128359_("flight", flight(p).getFlightType().name()); if (d.m_128454_("beam_until") > now(p)) { s.m_128379_("beam", true); Vec3 e = beamEnd(p,40); s.m_128347_("bx", e.f_82479_); s.m_128347_("by", e.f_82480_); s.m_128347_("bz", e.f_82481_); } return s; }
    /**
     * Sends only when the snapshot changed or at least 20 ticks have passed since the last send. A
     * stored copy is used for the comparison, so later edits to s do not affect it.
     */
    static void sync(ServerPlayer p) { CompoundTag s = snapshot(p); if (s.equals(LAST_STATE.get(p.m_20148_())) && now(p)-LAST_SYNC.getOrDefault(p.m_20148_(),0L) < 20) return; LAST_STATE.put(p.m_20148_(), s.m_6426_()); LAST_SYNC.put(p.m_20148_(), now(p)); VisionNetwork.state(p,s); }

    /**
     * Players with neither the tag nor a holder are skipped. Losing readiness triggers cleanup. A
     * phase ends on a pending exit, timeout, empty bar, being within 2 blocks of the world floor,
     * leaving the border, or riding. Otherwise it drains 6 energy every 20 ticks, so a 240-tick
     * phase costs 18 + 72. Beam hits come every 10 ticks. Recalibrating aborts if the player moves
     * more than 0.4 blocks (0.16 squared) or is disturbed, and otherwise adds 100 energy when the
     * window ends. Every 20 ticks dense drains 2, while an idle player gains 3 when flying, 8 with
     * mastery, or 6.
     */
    static void update(ServerPlayer p) { if (!p.getPersistentData().m_128441_(TAG) && holder(p) == null) return; CompoundTag d = data(p); if (!ready(p)) { cleanup(p); return; } setup(p); modifiers(p,true); if (d.m_128441_("phase_until")) { if (d.m_128471_("exit_pending") || d.m_128454_("phase_until") <= now(p) || bar(p).get() <= 0 || p.m_20186_() <= p.m_9236_().m_141937_()+2 || !p.m_9236_().m_6857_().m_61935_(p.m_20191_()) || p.m_20159_()) endPhase(p,true); else { VisionPhase.refresh(p); if (p.f_19797_ % 5 == 0 && safe(p,p.m_20182_())) remember(p,"safe_"); if (p.f_19797_ % 20 == 0) bar(p).add(-6); } } if (!phased(p) && d.m_128454_("beam_until") > now(p) && now(p) >= d.m_128454_("next_beam_hit")) { d.m_128356_("next_beam_hit", now(p)+10); if (bar(p).get() < 8) d.m_128473_("beam_until"); else { bar(p).add(-8); fire(p,false); d.m_128356_("quiet_at", now(p)+40); } } if (d.m_128441_("charge_until") && now(p) >= d.m_128454_("charge_until")) { d.m_128473_("charge_until"); Vec3 e = fire(p,true); VisionNetwork.effect(p,0,forehead(p),e,12); sound(p, SoundEvents.f_11738_, 1.4f); } if (d.m_128441_("recalibrate_until")) { Vec3 rest = remembered(p,"rest_"); if (rest == null || p.m_20182_().m_82557_(rest) > .16 || d.m_128454_("quiet_at") > now(p)) d.m_128473_("recalibrate_until"); else if (now(p) >= d.m_128454_("recalibrate_until")) { d.m_128473_("recalibrate_until"); bar(p).add(100); ShowtimePower.cooldown(p, d, "recalibrate", 600); VisionNetwork.effect(p, 5, p.m_20182_(), p.m_146892_(), 24); sound(p, SoundEvents.f_11736_, 1.3f); } } if (p.f_19797_ % 20 == 0) { if (dense(p)) { bar(p).add(-2); if (bar(p).get() <= 0) d.m_128379_("dense", false); } else if (!phased(p) && d.m_128454_("beam_until") <= now(p) && !d.m_128441_("charge_until") && d.m_128454_("quiet_at") <= now(p)) bar(p).add(flight(p).getFlightType().isNotNull() ? 3 : trained(p,"mastery") ? 8 : 6); } if (p.f_19797_ % 4 == 0) sync(p); }
    /**
     * If endPhase cannot find an exit yet, the player is put back into LIVE and nothing else is
     * reset, so a later call can retry. Otherwise transient modes are cleared and attribute
     * modifiers removed, and a final sync is sent if the player was live or phasing.
     */
    public static void cleanup(ServerPlayer p) { CompoundTag d = data(p); boolean wasLive = LIVE.remove(p.m_20148_()) != null || d.m_128441_("phase_until"); if (!endPhase(p,true)) { LIVE.put(p.m_20148_(), p); return; } d.m_128379_("dense", false); for (String k : List.of("charge_until","beam_until","recalibrate_until")) d.m_128473_(k); modifiers(p,false); if (wasLive) sync(p); }

    /**
     * Runs update once per server-side player tick, at the END phase.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) update(p); }
    /**
     * At highest priority, a phased player can deal no attacks. A phased player also takes no
     * damage except from sources with the listed tag or the four listed damage types.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(LivingAttackEvent e) { if (e.getSource().m_7639_() instanceof Player p && phased(p)) { e.setCanceled(true); return; } if (e.getEntity() instanceof Player p && phased(p) && !e.getSource().m_269533_(DamageTypeTags.f_268738_) && !e.getSource().m_276093_(DamageTypes.f_268515_) && !e.getSource().m_276093_(DamageTypes.f_268530_) && !e.getSource().m_276093_(DamageTypes.f_268493_) && !e.getSource().m_276093_(DamageTypes.f_268679_)) e.setCanceled(true); }
    /**
     * Any positive damage delays passive refill and recalibrate for 60 ticks and cancels a rest in
     * progress. A hit of 6 or more also breaks a convergence charge.
     */
    @SubscribeEvent public static void hurt(LivingHurtEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG) && e.getAmount()>0) { CompoundTag d=data(p); d.m_128356_("quiet_at", now(p)+60); d.m_128473_("recalibrate_until"); if (e.getAmount()>=6 && d.m_128441_("charge_until")) { d.m_128473_("charge_until"); ShowtimePower.tell(p,"Mind Stone focus broken."); sync(p); } } }
    /**
     * Only cancellable interaction events are cancelled while phased.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void interact(PlayerInteractEvent e) { if (phased(e.getEntity()) && e.isCancelable()) e.setCanceled(true); }
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void swing(AttackEntityEvent e) { if (phased(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void breaking(BlockEvent.BreakEvent e) { if (phased(e.getPlayer())) e.setCanceled(true); }
    @SubscribeEvent public static void placing(BlockEvent.EntityPlaceEvent e) { if (e.getEntity() instanceof Player p && phased(p)) e.setCanceled(true); }
    @SubscribeEvent public static void pickup(EntityItemPickupEvent e) { if (phased(e.getEntity())) e.setCanceled(true); }
    @SubscribeEvent public static void use(LivingEntityUseItemEvent.Start e) { if (e.getEntity() instanceof Player p && phased(p)) e.setCanceled(true); }
    /**
     * Fall damage is cancelled whenever the power is ready, phased or not.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e) { if (e.getEntity() instanceof ServerPlayer p && ready(p)) e.setCanceled(true); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) cleanup(p); }
    /**
     * The phase is dropped directly and the flags restored without an exit search, since positions
     * saved in the old dimension no longer apply. Then cleanup runs.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) { data(p).m_128473_("phase_until"); VisionPhase.restore(p); data(p).m_128473_("phase_baseline"); cleanup(p); } }
    @SubscribeEvent public static void death(LivingDeathEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) { data(p).m_128473_("phase_until"); VisionPhase.restore(p); cleanup(p); } }
    /**
     * A saved phase_baseline means the player logged out while phased. The baseline is loaded back
     * into VisionPhase.FLAGS and an immediate pending exit is scheduled, so the player is placed
     * somewhere safe.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().m_128441_(TAG)) { CompoundTag d=data(p); if (d.m_128441_("phase_baseline")) { CompoundTag b=d.m_128469_("phase_baseline"); VisionPhase.FLAGS.put(p, new VisionPhase.Flags(b.m_128471_("physics"), b.m_128471_("gravity"))); d.m_128356_("phase_until", now(p)+2); d.m_128379_("exit_pending", true); endPhase(p,true); }}}
    /**
     * Copies the tag to the new player entity but strips every timed or phase-related key and
     * dense, so cooldowns and initialization carry over while active modes do not.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (!e.getOriginal().getPersistentData().m_128441_(TAG)) return; CompoundTag d=e.getOriginal().getPersistentData().m_128469_(TAG).m_6426_(); for (String k : List.of("phase_until","phase_baseline","exit_pending","charge_until","beam_until","recalibrate_until")) d.m_128473_(k); d.m_128379_("dense",false); e.getEntity().getPersistentData().m_128365_(TAG,d); }
    /**
     * Gives a player who starts tracking another the target's current snapshot right away, instead
     * of waiting for the next sync.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking e) { if (e.getEntity() instanceof ServerPlayer watcher && e.getTarget() instanceof ServerPlayer target && target.getPersistentData().m_128441_(TAG)) VisionNetwork.to(watcher,target,snapshot(target)); }
    /**
     * Cleans up every live player from a copy of LIVE, since cleanup may change the map, then
     * empties all shared maps.
     */
    @SubscribeEvent public static void stopped(ServerStoppingEvent e) { for (ServerPlayer p : List.copyOf(LIVE.values())) cleanup(p); LIVE.clear(); LAST_STATE.clear(); LAST_SYNC.clear(); VisionPhase.FLAGS.clear(); }
    /**
     * /vision prints help. Each subcommand calls cast with the command source's player and returns
     * cast's 1 or 0 as the command result.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e) { var root = Commands.m_82127_("vision").executes(c -> { ShowtimePower.tell(c.getSource().m_81375_(), "Vision: phase, beam (hold), dense, breach, shockwave, restore, convergence, recalibrate, dismiss. Train and bind abilities in Palladium."); return 1; }); for (String a : List.of("phase","beam","dense","breach","shockwave","restore","convergence","recalibrate","dismiss")) root.then(Commands.m_82127_(a).executes(c -> cast(c.getSource().m_81375_(), a))); e.getDispatcher().register(root); }
}
