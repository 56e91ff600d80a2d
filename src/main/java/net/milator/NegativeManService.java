/*
 * Runs a projection power on the server: release() leaves a NegativeBodyEntity at the player's
 * spot, and the player then roams as a spirit that must come back within a time limit and range of
 * that body. Per-player state lives in the compound returned by data(). Projection itself is
 * marked by an entry in BODIES on the server and by the spirit flag in CLIENT on the client. The
 * commands route to cast(), and each player tick runs advance(), which enforces the limits. The
 * event handlers block world interaction while projecting, and back() undoes everything and is
 * called from every exit path. After each state change, sync() pushes a snapshot through
 * NegativeNetwork.
 */
package net.milator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class NegativeManService {
    /**
     * Key used for the power holder lookup, the Dampening check and the superpower list.
     */
    public static final ResourceLocation POWER = new ResourceLocation("sbs", "negative_man");
    /**
     * Each entry becomes a /negativeman subcommand, and cast() refuses ids outside this list apart
     * from return, which it handles first.
     */
    public static final List<String> ACTIONS = List.of("release", "return", "bolt", "surge", "dash", "field", "absorb", "cocoon", "overload");
    /**
     * Client-side snapshots keyed by player UUID; projecting() reads their spirit flag on the
     * client, and a missing entry counts as not projecting.
     */
    public static final Map<UUID, CompoundTag> CLIENT = new HashMap<>();
    /**
     * Server-side record of each projecting player's body; having an entry is what projecting()
     * means on the server, so back() removes it first.
     */
    static final Map<UUID, NegativeBodyEntity> BODIES = new HashMap<>();
    /**
     * While a player's UUID is in this set, damage() lets hurt events through as damage forwarded
     * from the body instead of cancelling them.
     */
    static final Set<UUID> forwarding = new HashSet<>();
    /**
     * Creates the sbs_negative_man sub-compound on first use and then returns that same compound,
     * so callers write keys such as until, rest_until and cd_ ids straight into persistent data.
     */
    public static CompoundTag data(Player p) { var root = p.getPersistentData(); if (!root.m_128441_("sbs_negative_man")) root.m_128365_("sbs_negative_man", new CompoundTag()); return root.m_128469_("sbs_negative_man"); }
    /**
     * A null result switches the whole power off: ready(), trained() and meter() all depend on it,
     * and Dampening makes it null even when the power is held.
     */
    public static IPowerHolder holder(Player p) { if (Dampening.blocked(p, POWER)) return null; return PowerManager.getPowerHandler(p).map(h -> h.getPowerHolders().get(POWER)).orElse(null); }
    /**
     * True only when the ability id exists in the holder and is unlocked; a missing holder or id
     * gives false.
     */
    static boolean trained(Player p, String id) { var h = holder(p); return h != null && h.getAbilities().containsKey(id) && h.getAbilities().get(id).isUnlocked(); }
    /**
     * Returns the holder's charge bar, or null when there is no holder or no bar of that name.
     */
    static EnergyBar meter(Player p) { var h = holder(p); return h == null ? null : h.getEnergyBars().get("charge"); }
    /**
     * Tick counter against which every cooldown, rest and expiry stamp in data() is set and
     * compared.
     */
    static long now(ServerPlayer p) { return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * Answers on both sides: on the client it reads CLIENT, and on the server it reads BODIES, so
     * the same event handlers work wherever they run.
     */
    public static boolean projecting(Player p) { return p.m_9236_().f_46443_ ? CLIENT.getOrDefault(p.m_20148_(), new CompoundTag()).m_128471_("spirit") : BODIES.containsKey(p.m_20148_()); }
    /**
     * Any failed condition also ends a running projection, because advance() calls back() whenever
     * this is false.
     */
    static boolean ready(ServerPlayer p) { return holder(p) != null && p.m_6084_() && !p.m_5833_() && !p.m_213877_() && !DeadmanGhost.active(p) && !DeadmanService.possessing(p) && !DeadmanService.controlled(p) && !ManchesterService.locked(p) && !CompressService.captured(p) && !StatueService.active(p) && !CyborgService.autopilot(p) && BeastBoyService.form(p).m_128456_() && AnimalChannelService.form(p).m_128456_() && ClayfaceService.form(p) <= 1; }
    static void tell(ServerPlayer p, String s) { p.m_5661_(Component.m_237113_("[Negative Man] " + s), true); }
    /**
     * Grants the power only when ServerPowerRules allows it, the player lacks it, no inhibitor is
     * worn and the power is registered; it appends POWER to the existing ids so other superpowers
     * are kept.
     */
    public static boolean awaken(ServerPlayer p) { if (!ServerPowerRules.natural(p, POWER)) return false; if (SuperpowerUtil.hasSuperpower(p, POWER) || InhibitorService.wearing(p) || PowerManager.getInstance(p.m_9236_()).getPower(POWER) == null) return false; var ids = new ArrayList<>(SuperpowerUtil.getSuperpowerIds(p)); ids.add(POWER); SuperpowerUtil.setSuperpowerIds(p, ids); tell(p, "Something survived the radiation. Bind Release Spirit and Return to Body before letting it out."); return true; }
    static void fx(ServerPlayer p, String type, Vec3 a, Vec3 b, int ticks) { NegativeNetwork.effect(p, -1, type, a, b, ticks); }
    static void sound(ServerPlayer p, SoundEvent sound, float pitch) { p.m_9236_().m_5594_(null, p.m_20183_(), sound, SoundSource.PLAYERS, 0.65F, pitch); }
    /**
     * Checks charge and the cd_ stamp before changing anything, so a refusal costs nothing. An
     * absent stamp reads as zero, so the first use passes. For example, bolt at tick 1000 with 50
     * charge leaves 40 charge and sets cd_bolt to 1000 plus MutationService's version of 24.
     */
    static boolean spend(ServerPlayer p, String id, int cost, int cooldown) { var meter = meter(p); if (meter == null || meter.get() < cost || now(p) < data(p).m_128454_("cd_" + id)) return false; meter.add(-cost); data(p).m_128356_("cd_" + id, now(p) + MutationService.cooldown(p, cooldown)); return true; }
    /**
     * Bodies are never valid targets, so powers cannot hit any player's left-behind body;
     * everything else is decided by ClayfaceService.
     */
    static boolean eligible(ServerPlayer p, LivingEntity e) { return !(e instanceof NegativeBodyEntity) && ClayfaceService.eligible(p, e); }
    // Nearest eligible entity along the look ray, stopping at the first solid block.
    static LivingEntity target(ServerPlayer p, int range) { Vec3 eye = p.m_146892_(), end = eye.m_82549_(p.m_20154_().m_82490_(range)); var hit = p.m_9236_().m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).m_82450_(); LivingEntity best = null; double distance = eye.m_82557_(hit) + .01; for (var candidate : p.m_284548_().m_6443_(LivingEntity.class, new AABB(eye, hit).m_82400_(.4), e -> eligible(p, e))) { var box = candidate.m_20191_().m_82400_(.2).m_82371_(eye, hit); if (box.isPresent() && eye.m_82557_(box.get()) < distance) { distance = eye.m_82557_(box.get()); best = candidate; } } return best; }
    /**
     * Clamps the target's f_19802_ to at most 10 before dealing the amount, and returns whether
     * the damage call succeeded.
     */
    static boolean hurt(ServerPlayer p, LivingEntity e, float amount) { e.f_19802_ = Math.min(e.f_19802_, 10); return e.m_6469_(p.m_269291_().m_269104_(p, p), amount); }
    /**
     * Calling it while already projecting acts as a toggle back to the body. The 20 charge is only
     * checked, not spent. The body must fit and spawn before anything is recorded, so a failed
     * spawn leaves no state. until is set 1200 ticks ahead, and the recovery flag lets back()
     * restore the player from the saved coordinates even when no BODIES entry exists.
     */
    static int release(ServerPlayer p) { if (projecting(p)) return back(p, false); if (!ready(p) || !p.m_20096_() || p.m_20159_() || p.m_20072_() || !p.m_9236_().m_45756_(p, p.m_20191_()) || meter(p) == null || meter(p).get() < 20 || now(p) < data(p).m_128454_("rest_until")) return 0; var body = SidewaysMod.NEGATIVE_BODY.get().m_20615_(p.m_9236_()); body.configure(p); body.m_146884_(p.m_20182_()); if (!p.m_9236_().m_45756_(body, body.m_20191_()) || !p.m_284548_().m_7967_(body)) return 0; CompoundTag d = data(p); d.m_128365_("baseline", NegativeFlight.baseline(p)); d.m_128347_("bx", p.m_20185_()); d.m_128347_("by", p.m_20186_()); d.m_128347_("bz", p.m_20189_()); d.m_128359_("dimension", p.m_9236_().m_46472_().m_135782_().toString()); d.m_128356_("until", now(p) + 1200); d.m_128379_("recovery", true); BODIES.put(p.m_20148_(), body); p.m_6915_(); p.m_5810_(); NegativeFlight.start(p); sync(p); fx(p, "release", p.m_20182_().m_82520_(0, 1, 0), p.m_20182_().m_82520_(0, 2, 0), 30); sound(p, SoundEvents.f_11736_, .55F); return 1; }
    // Searches upward and outward from the body for a loaded, in-border spot without collisions.
    static Vec3 exit(ServerPlayer p, Vec3 around) { for (int y = 0; y <= 4; y++) for (int r = 0; r <= 4; r++) for (int x = -r; x <= r; x++) for (int z = -r; z <= r; z++) { Vec3 c = around.m_82520_(x, y, z); AABB box = p.m_20191_().m_82383_(c.m_82546_(p.m_20182_())); if (p.m_9236_().m_46805_(BlockPos.m_274446_(c)) && p.m_9236_().m_6857_().m_61935_(box) && p.m_9236_().m_45756_(p, box)) return c; } return around; }
    /**
     * Returns 0 only when there is neither a body nor a recovery flag, which makes repeated calls
     * from events harmless. The player is moved to the body's position when it shares their level,
     * and otherwise to the saved bx/by/bz. The move only happens when the current dimension
     * matches the saved one. rest_until blocks release for 100 ticks with partnership and 160
     * without, and death=true adds the penalty effects for forced returns.
     */
    static int back(ServerPlayer p, boolean death) { var body = BODIES.remove(p.m_20148_()); CompoundTag d = data(p); if (body == null && !d.m_128471_("recovery")) return 0; Vec3 pos = body != null && body.m_9236_() == p.m_9236_() ? body.m_20182_() : new Vec3(d.m_128459_("bx"), d.m_128459_("by"), d.m_128459_("bz")); boolean sameDimension = p.m_9236_().m_46472_().m_135782_().toString().equals(d.m_128461_("dimension")); if (body != null) body.m_146870_(); NegativeFlight.receive(p, d.m_128469_("baseline")); NegativeFlight.restore(p); if (sameDimension) { Vec3 safe = exit(p, pos); p.m_8999_(p.m_284548_(), safe.f_82479_, safe.f_82480_, safe.f_82481_, p.m_146908_(), p.m_146909_()); } d.m_128473_("recovery"); d.m_128473_("baseline"); d.m_128473_("field_until"); d.m_128473_("cocoon_until"); d.m_128356_("rest_until", now(p) + (trained(p, "partnership") ? 100 : 160)); sync(p); if (death && p.m_6084_()) { p.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 1)); p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 0)); tell(p, "The tether snapped you home. Give your body a moment."); } fx(p, "return", pos, p.m_20182_().m_82520_(0, 1, 0), 24); return 1; }
    /**
     * Return skips the ready and training checks so a player can always come back. Release is
     * handled before the projecting check, and every other action requires an active projection.
     */
    public static int cast(ServerPlayer p, String id) { if (id.equals("return")) return back(p, false); if (!ready(p) || !ACTIONS.contains(id) || !trained(p, id)) return 0; if (id.equals("release")) return release(p); if (!projecting(p)) return 0; CompoundTag d = data(p); NegativeBodyEntity body = BODIES.get(p.m_20148_());
        // The target is found before spend(), so missing with the ray costs neither charge nor
        // cooldown.
        if (id.equals("bolt")) { var t = target(p, 28); if (t == null || !spend(p, id, 10, 24)) return 0;
            hurt(p, t, 12);
            // The beam starts half a block ahead of the eyes and a quarter block lower, and ends
            // at the centre of the target's box.
            fx(p,"bolt",p.m_146892_().m_82549_(p.m_20154_().m_82490_(.5)).m_82520_(0,-.25,0),t.m_20191_().m_82399_(),14); sound(p,SoundEvents.f_11739_,1.3F); return 1; }
        // Overload doubles surge's cost, uses a 9 rather than 5 block radius and hits for 24
        // rather than 16, then forces a penalised return. Targets need line of sight and squared
        // distance within range squared. The push adds the unit vector away from the player,
        // scaled by 1 or 0.6, plus 0.2 upward; a target 3 blocks due east under surge gains (0.6,
        // 0.2, 0).
        if (id.equals("surge") || id.equals("overload")) { boolean big = id.equals("overload"); if (!spend(p,id,big?60:30,big?400:120)) return 0; double range = big ? 9 : 5; for (var t : p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82400_(range), e -> eligible(p,e) && p.m_20280_(e) <= range*range && p.m_142582_(e))) { hurt(p,t,big?24:16); t.m_20256_(t.m_20184_().m_82549_(t.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82490_(big?1:.6)).m_82520_(0,.2,0)); t.f_19864_ = true; } fx(p,id,p.m_20182_().m_82520_(0,1,0),p.m_20182_(),big?40:25); sound(p,SoundEvents.f_12377_.m_203334_(),.65F); if (big) back(p,true); return 1; }
        // The destination must be loaded, inside the border, within 80 blocks of the body (6400 is
        // 80 squared) and 2 blocks inside the height limits. These are the same limits advance()
        // enforces, so a dash cannot land where the projection would end at once. spend() comes
        // last so a rejected destination is free.
        if (id.equals("dash")) { Vec3 destination = p.m_20182_().m_82549_(p.m_20154_().m_82490_(12)); if (!p.m_9236_().m_46805_(BlockPos.m_274446_(destination)) || !p.m_9236_().m_6857_().m_61937_(BlockPos.m_274446_(destination)) || destination.m_82557_(body.m_20182_()) > 6400 || destination.f_82480_ < p.m_9236_().m_141937_()+2 || destination.f_82480_ > p.m_9236_().m_151558_()-2 || !spend(p,id,15,60)) return 0; Vec3 old=p.m_20182_(); p.m_8999_(p.m_284548_(),destination.f_82479_,destination.f_82480_,destination.f_82481_,p.m_146908_(),p.m_146909_()); fx(p,"dash",old.m_82520_(0,1,0),destination.m_82520_(0,1,0),22); return 1; }
        // Only records the centre and a 120-tick expiry; advance() applies the damage on each
        // 20-tick pulse while field_until lies ahead.
        if (id.equals("field")) { if (!spend(p,id,35,240)) return 0; Vec3 c=p.m_20182_(); d.m_128347_("fx",c.f_82479_); d.m_128347_("fy",c.f_82480_); d.m_128347_("fz",c.f_82481_); d.m_128356_("field_until",now(p)+120); fx(p,id,c,c,120); return 1; }
        // Costs no charge but has a 200-tick cooldown; the target must pass the m_6060_ check, and
        // success adds 18 charge back to the meter.
        if (id.equals("absorb")) { var t = target(p,16); if (t == null || !t.m_6060_() || !spend(p,id,0,200)) return 0; t.m_20095_(); meter(p).add(18); p.m_5634_(4); fx(p,id,t.m_20191_().m_82399_(),p.m_146892_(),26); sound(p,SoundEvents.f_11937_,.7F); return 1; }
        // For 160 ticks damage() halves forwarded non-bypassing damage; the sync lets clients see
        // the cocoon flag in the snapshot.
        if (id.equals("cocoon")) { if (!spend(p,id,25,300)) return 0; d.m_128356_("cocoon_until", now(p)+160); fx(p,id,body.m_20182_().m_82520_(0,1,0),body.m_20182_(),160); sync(p); return 1; }
        return 0; }
    /**
     * Runs every tick, so the back() call when not ready is usually a cheap no-op. The meter
     * starts at 100 once per player, guarded by the persisted initialized flag. When idle, charge
     * regenerates every 20 ticks by 5 with reservoir and 3 without. A projection is forced home on
     * body loss, a level change, more than 80 blocks of distance, the height margins, expiry or
     * empty charge. The body position is re-saved each tick so a later return uses the latest
     * spot. With 150 ticks left, the warning reads 7 seconds. Field pulses hit eligible entities
     * within 4 blocks that have a clear ray from just above the centre. Every 10 ticks, monsters
     * near the body that are aiming at the player or at nothing are retargeted onto the body.
     */
    static void advance(ServerPlayer p) { if (!ready(p)) { back(p,false); return; } EnergyBar meter=meter(p); if (!data(p).m_128471_("initialized")) { meter.set(100); data(p).m_128379_("initialized",true); } if (!projecting(p)) { if(p.f_19797_%20==0) meter.add(trained(p,"reservoir")?5:3); return; } NegativeBodyEntity body=BODIES.get(p.m_20148_()); CompoundTag d=data(p); if(body==null||body.m_213877_()||body.m_9236_()!=p.m_9236_()||p.m_20280_(body)>6400||p.m_20186_()<p.m_9236_().m_141937_()+2||p.m_20186_()>p.m_9236_().m_151558_()-2||now(p)>=d.m_128454_("until")||meter.get()<=0){back(p,true);return;} NegativeFlight.refresh(p); d.m_128347_("bx",body.m_20185_()); d.m_128347_("by",body.m_20186_()); d.m_128347_("bz",body.m_20189_()); if(p.f_19797_%20==0){ if(d.m_128454_("until")-now(p)<=200){tell(p,"RETURN TO BODY — "+Math.max(0,(d.m_128454_("until")-now(p))/20)+" seconds"); sound(p,SoundEvents.f_12208_.m_203334_(),.7F);} sync(p); if(now(p)<d.m_128454_("field_until")){Vec3 f=new Vec3(d.m_128459_("fx"),d.m_128459_("fy"),d.m_128459_("fz")); for(var e:p.m_284548_().m_6443_(LivingEntity.class,new AABB(f,f).m_82400_(4),x->eligible(p,x)&&x.m_20182_().m_82557_(f)<=16)) if(p.m_9236_().m_45547_(new ClipContext(f.m_82520_(0,.5,0),e.m_20191_().m_82399_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).m_6662_()==HitResult.Type.MISS){hurt(p,e,3);e.m_7292_(new MobEffectInstance(MobEffects.f_19597_,30,1));}}} if(p.f_19797_%10==0)for(var m:p.m_284548_().m_6443_(Monster.class,body.m_20191_().m_82400_(20),x->(x.m_5448_()==p||x.m_5448_()==null)&&x.m_142582_(body))) m.m_6710_(body); }
    /**
     * The bond flag is always written, while the other keys are only written during projection; a
     * missing spirit key reads as false on the client, which ends projection there.
     */
    static CompoundTag snapshot(ServerPlayer p) { CompoundTag t=new CompoundTag(); t.m_128379_("bond",holder(p)!=null); NegativeBodyEntity b=BODIES.get(p.m_20148_()); if(b!=null){t.m_128379_("spirit",true); t.m_128359_("flight",NegativeFlight.handler(p).getFlightType().name()); t.m_128405_("body",b.m_19879_()); t.m_128347_("x",b.m_20185_()); t.m_128347_("y",b.m_20186_()); t.m_128347_("z",b.m_20189_()); t.m_128405_("remaining",(int)Math.max(0,data(p).m_128454_("until")-now(p))); t.m_128379_("cocoon",now(p)<data(p).m_128454_("cocoon_until")); t.m_128365_("baseline",data(p).m_128469_("baseline").m_6426_());} return t; }
    static void sync(ServerPlayer p){NegativeNetwork.state(p,snapshot(p));}
    /**
     * Shows the wound warning and effect at the player.
     */
    static void warnBody(ServerPlayer p){tell(p,"YOUR BODY IS BEING HURT — return now");fx(p,"wound",p.m_20182_(),p.m_20182_(),18);}
    /**
     * Only the END phase on a server player drives advance(), so each tick is processed once,
     * server side.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){if(e.phase==TickEvent.Phase.END&&e.player instanceof ServerPlayer p)advance(p);}
    // While projecting, only damage forwarded from the body (or bypassing invulnerability) reaches the player.
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void damage(LivingHurtEvent e){if(!(e.getEntity() instanceof ServerPlayer p)||!projecting(p))return;if(forwarding.contains(p.m_20148_())){if(!e.getSource().m_269533_(DamageTypeTags.f_268738_)&&now(p)<data(p).m_128454_("cocoon_until"))e.setAmount(e.getAmount()*.5F);return;}if(!e.getSource().m_269533_(DamageTypeTags.f_268738_))e.setCanceled(true);}
    /**
     * Cancels melee on whichever side the event fires, because projecting() answers on both.
     */
    @SubscribeEvent public static void attack(AttackEntityEvent e){if(projecting(e.getEntity()))e.setCanceled(true);}
    /**
     * Only interaction subtypes that allow cancelling are blocked; the others pass through
     * unchanged.
     */
    @SubscribeEvent public static void interaction(PlayerInteractEvent e){if(projecting(e.getEntity())&&e.isCancelable())e.setCanceled(true);}
    @SubscribeEvent public static void breakBlock(BlockEvent.BreakEvent e){if(projecting(e.getPlayer()))e.setCanceled(true);}
    /**
     * The dropped stack is returned to the inventory instead of spawning; whatever does not fit
     * is dropped as usual.
     */
    @SubscribeEvent public static void toss(ItemTossEvent e){if(projecting(e.getPlayer())){var s=e.getEntity().m_32055_();e.getPlayer().m_150109_().m_36054_(s);e.setCanceled(s.m_41619_());}}
    /**
     * A projecting player cannot collect item entities.
     */
    @SubscribeEvent public static void pickup(EntityItemPickupEvent e){if(projecting(e.getEntity()))e.setCanceled(true);}
    /**
     * Uses death=false so no return penalty is added on top of dying.
     */
    @SubscribeEvent public static void die(LivingDeathEvent e){if(e.getEntity() instanceof ServerPlayer p)back(p,false);}
    /**
     * Returns the player to the body before logout, since BODIES is held only in memory.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)back(p,false);}
    /**
     * The saved dimension no longer matches, so back() removes the body and restores flight
     * without teleporting.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)back(p,false);}
    /**
     * Clears any recovery flag left from an earlier session, then syncs so the client drops stale
     * spirit state.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p){back(p,false);sync(p);}}
    /**
     * When p starts seeing player t, sends p the snapshot of t so remote spirits render correctly.
     */
    @SubscribeEvent public static void track(PlayerEvent.StartTracking e){if(e.getEntity() instanceof ServerPlayer p&&e.getTarget() instanceof ServerPlayer t)NegativeNetwork.to(p,t,snapshot(t));}
    /**
     * Without arguments the command prints the rules; each action subcommand passes the source's
     * player to cast() and returns its 0 or 1 as the command result.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e){var root=Commands.m_82127_("negativeman").executes(c->{tell(c.getSource().m_81375_(),"Release on dry ground. Your body stays behind. Return within sixty seconds; protect it and keep charge above zero.");return 1;});for(var action:ACTIONS)root.then(Commands.m_82127_(action).executes(c->cast(c.getSource().m_81375_(),action)));e.getDispatcher().register(root);}
}
