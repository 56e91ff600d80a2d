/*
 * Runs the Peacemaker helmet powers on the server. The helmet variant on the head picks the power,
 * and each player's state sits in an "sbs_peacemaker" compound of persistent data: stored variant,
 * per-variant cooldown deadlines, the "active" end time, torpedo direction, sonic-boom origin and
 * hit list, and the "safe_landing" window. activate starts a power and sets these deadlines. The
 * player tick runs advance, which ends expired or invalid powers and runs the per-tick effects of
 * sustained ones. The other event handlers end powers on logout, death and dimension change,
 * reshape damage and falls, and sync clients through PeacemakerNetwork.
 */
package net.milator;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;

@Mod.EventBusSubscriber(modid = "sbs")
public final class PeacemakerService {
    /**
     * An empty string means no Peacemaker helmet is worn, and callers treat it as "no power".
     */
    public static String variant(LivingEntity e){ return e.m_6844_(EquipmentSlot.HEAD).m_41720_() instanceof PeacemakerHelmet h ? h.variant : ""; }
    public static ResourceLocation power(String v){ return new ResourceLocation("sbs","peacemaker_"+v); }
    static long now(ServerPlayer p){ return p.f_8924_.m_129783_().m_46467_(); }
    /**
     * Creates the sub-compound the first time it is read, so callers never see a missing compound.
     */
    static CompoundTag data(Player p){ CompoundTag root=p.getPersistentData(); if(!root.m_128441_("sbs_peacemaker")) root.m_128365_("sbs_peacemaker",new CompoundTag()); return root.m_128469_("sbs_peacemaker"); }
    /**
     * Returns null if no variant is worn, if Dampening blocks the power
     * "sbs:peacemaker_<variant>", or if the power handler has no holder under that id.
     */
    public static IPowerHolder holder(Player p){ String v=variant(p); return v.isEmpty()||Dampening.blocked(p,power(v))?null:PowerManager.getPowerHandler(p).map(h->(IPowerHolder)h.getPowerHolders().get(power(v))).orElse(null); }
    static boolean ready(ServerPlayer p){ return holder(p)!=null&&p.m_6084_()&&!p.m_5833_()&&!StatueService.active(p)&&!CompressService.captured(p)&&!DeadmanGhost.active(p)&&!DeadmanService.controlled(p)&&!DeadmanService.possessing(p); }
    /**
     * Excludes the user, players whose m_7500_ is true, ownable entities whose m_21805_ is
     * non-null, and statue or compressed entities, after TwiceService's own check.
     */
    static boolean target(ServerPlayer p,LivingEntity e){ return e!=p&&!(e instanceof Player t&&t.m_7500_())&&TwiceService.validTarget(p,e)&&!(e instanceof OwnableEntity o&&o.m_21805_()!=null)&&!StatueService.active(e)&&!CompressService.captured(e); }
    static boolean visible(ServerPlayer p,LivingEntity e){ return p.m_142582_(e); }
    static boolean sustained(String v){ return Set.of("screwdriver","xray_vision","anti_gravity","underwater_world","human_torpedo").contains(v); }
    /**
     * Duration in ticks; 0 means activate never sets an "active" deadline for that variant.
     */
    static int duration(String v){ return switch(v){case "screwdriver"->120;case "xray_vision"->400;case "anti_gravity"->300;case "underwater_world"->1200;case "human_torpedo"->24;case "sonic_boom"->28;default->0;}; }
    /**
     * Seconds times 20, so scabies_for_all gets 30 s, which is 600 ticks. Any variant mapped to 0
     * cannot be activated.
     */
    static int cooldownTicks(String v){ return 20*switch(v){case "sonic_boom"->8;case "screwdriver"->12;case "anti_gravity"->8;case "bound_for_good"->8;case "xray_vision","underwater_world"->5;case "human_torpedo"->4;case "itchy_ban"->3;case "scabies_for_all"->30;default->0;}; }

    // carries the old shared cooldown over to the per-variant key once
    static void migrate(ServerPlayer p){ CompoundTag d=data(p); if(!d.m_128471_("individual_cooldowns")){ String old=d.m_128461_("variant"); if(!old.isEmpty()) d.m_128356_("cd_"+old,d.m_128454_("cooldown")); d.m_128379_("individual_cooldowns",true); } }
    /**
     * Returns an absolute game time, so a value not above now means the power is ready.
     */
    static long cooldown(ServerPlayer p,String v){ migrate(p); return data(p).m_128454_("cd_"+v); }
    /**
     * Remaining active and cooldown ticks are clamped at 0 before the int cast, so expired
     * deadlines show as 0.
     */
    static void status(ServerPlayer p){ String v=variant(p); CompoundTag d=data(p); PeacemakerNetwork.status(p,v,ready(p),(int)Math.max(0,d.m_128454_("active")-now(p)),(int)Math.max(0,cooldown(p,v)-now(p)),cooldownTicks(v)); }
    /**
     * Players take half of raw damage, capped at 10. Raw 24 gives 12, so 10; raw 14 gives 7.
     */
    static void damage(ServerPlayer p,LivingEntity e,float raw){ if(target(p,e)&&visible(p,e)){ float d=e instanceof Player?Math.min(10,raw*.5f):raw; e.m_6469_(p.m_269291_().m_269075_(p),d); }}

    /**
     * Returns 1 on success or toggle-off and 0 on refusal, and serves as the command result.
     */
    public static int activate(ServerPlayer p){
        if(!ready(p)) return 0; String v=variant(p); CompoundTag d=data(p); migrate(p);
        // Activating a sustained power that is still running turns it off early and leaves its
        // cooldown untouched.
        if(v.equals(d.m_128461_("variant"))&&d.m_128454_("active")>now(p)&&sustained(v)){ stop(p); status(p); return 1; }
        if(now(p)<cooldown(p,v)||cooldownTicks(v)==0) { status(p); return 0; }
        // stop runs before "variant" is overwritten, so cleanup sees the previous variant. The
        // deadline is written to both the per-variant key and the legacy "cooldown" key, with its
        // length passed through MutationService.
        stop(p); d.m_128359_("variant",v); d.m_128356_("cd_"+v,now(p)+MutationService.cooldown(p,cooldownTicks(v))); d.m_128356_("cooldown",now(p)+MutationService.cooldown(p,cooldownTicks(v))); d.m_128356_("started",now(p));
        if(duration(v)>0) d.m_128356_("active",now(p)+duration(v));
        switch(v){
            case "screwdriver" -> { PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11736_,.4f,1.3f); }
            case "xray_vision" -> { PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11736_,.4f,1.6f); }
            case "anti_gravity" -> { PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11736_,.4f,1.6f); }
            case "underwater_world" -> { PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11736_,.4f,1.6f); }
            // Saves the starting look direction; torpedo steers from it on later ticks.
            case "human_torpedo" -> { Vec3 look=p.m_20154_(); d.m_128347_("dx",look.f_82479_); d.m_128347_("dy",look.f_82480_); d.m_128347_("dz",look.f_82481_); PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11736_,.4f,1.6f); }
            // Saves the blast origin and resets the hit list that sonic uses to damage each entity
            // only once.
            case "sonic_boom" -> { d.m_128347_("ox",p.m_20185_()); d.m_128347_("oy",p.m_20186_()); d.m_128347_("oz",p.m_20189_()); d.m_128365_("hits",new ListTag()); PeacemakerNetwork.effect(p,v,duration(v)); sound(p,SoundEvents.f_11739_,.45f,1.4f); }
            // The filter pairs a 10-block box with a distance value of at most 100. Because n++ is
            // checked before use, at most 48 entities are affected, each for 100 ticks.
            case "bound_for_good" -> { int n=0; for(LivingEntity e:(List<LivingEntity>)p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82400_(10),t->target(p,t)&&t.m_20280_(p)<=100&&visible(p,t))){ if(n++>=48)break; e.m_7292_(new MobEffectInstance(MobEffects.f_19597_,100,5)); e.m_7292_(new MobEffectInstance(MobEffects.f_19613_,100,1)); PeacemakerNetwork.target(p,e,"bound_target",100); } PeacemakerNetwork.effect(p,v,20); sound(p,SoundEvents.f_11745_,.8f,.75f); }
            // i runs from -2 to 2, so five arrows fan out at yaw offsets of -5, -2.5, 0, 2.5 and 5
            // degrees.
            case "itchy_ban" -> { for(int i=-2;i<=2;i++){ Arrow a=new Arrow(p.m_9236_(),p); a.m_146884_(p.m_146892_().m_82549_(p.m_20154_().m_82490_(.4))); a.m_36781_(3.5); a.f_36705_=AbstractArrow.Pickup.DISALLOWED; a.m_37251_(p,p.m_146909_(),p.m_146908_()+i*2.5f,0,3.2f,.1f); p.m_9236_().m_7967_(a); } PeacemakerNetwork.effect(p,v,10); sound(p,SoundEvents.f_11847_,.75f,1.2f); }
            // The user is included unless m_7500_ is true, and at most 128 entities get Scabies
            // for 1200 ticks.
            case "scabies_for_all" -> { int n=0; for(LivingEntity e:(List<LivingEntity>)p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82400_(50),t->(t==p&&!p.m_7500_()||target(p,t))&&t.m_20280_(p)<=2500)){ if(n++>=128)break; e.m_7292_(new MobEffectInstance(PeacemakerContent.SCABIES.get(),1200)); } PeacemakerNetwork.effect(p,v,40); sound(p,SoundEvents.f_11893_,.6f,.8f); }
        }
        status(p); return 1;
    }
    static void sound(ServerPlayer p,net.minecraft.sounds.SoundEvent s,float vol,float pitch){ p.m_9236_().m_5594_(null,p.m_20183_(),s,SoundSource.PLAYERS,vol,pitch); }
    /**
     * Does nothing unless "active" is present, so calling it repeatedly is harmless. Ending
     * anti_gravity gives an 80-tick effect, and ending the torpedo keeps 20% of current motion.
     */
    static void stop(ServerPlayer p){ CompoundTag d=data(p); String v=d.m_128461_("variant"); if(d.m_128441_("active")){ d.m_128473_("active"); PeacemakerNetwork.effect(p,"stop",0); if(v.equals("anti_gravity")) p.m_7292_(new MobEffectInstance(MobEffects.f_19591_,80,0,false,false)); if(v.equals("human_torpedo")){ p.m_20256_(p.m_20184_().m_82490_(.2)); p.f_19864_=true; } } }
    /**
     * Runs only in the END phase on the server, sending status when f_19797_ is a multiple of 10.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){ if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p)) return; advance(p); if(!variant(p).isEmpty()&&p.f_19797_%10==0) status(p); }
    /**
     * If the player becomes unready or wears a different helmet, the running power is stopped and
     * the current variant stored. Status is pushed only when the switch is to a non-empty variant.
     */
    static void advance(ServerPlayer p){ CompoundTag d=data(p); String v=variant(p); if(!ready(p)||!v.equals(d.m_128461_("variant"))){ stop(p); boolean switchedAway=!v.equals(d.m_128461_("variant")); d.m_128359_("variant",v); if(switchedAway&&!v.isEmpty()) status(p); } if(!ready(p)) return;
        // An expired deadline ends the power on this tick. Powers with no "active" key have no
        // per-tick work.
        if(d.m_128441_("active")&&d.m_128454_("active")<=now(p)){ stop(p); status(p); return; } if(!d.m_128441_("active")) return;
        if(v.equals("sonic_boom")) sonic(p); if(v.equals("underwater_world")){ p.m_20301_(p.m_6062_()); if(p.m_20069_()){ p.m_7292_(new MobEffectInstance(MobEffects.f_19593_,10,0,false,false)); p.m_7292_(new MobEffectInstance(MobEffects.f_19592_,20,0,false,false)); } }
        // Vertical speed aims at 0.12 plus 0.4 times look y, clamped to [-0.18, 0.34]; looking
        // straight up gives 0.52, so 0.34. When m_6144_ is true it is -0.32. Motion blends 0.22
        // toward this target, and fall distance is reset every tick.
        if(v.equals("anti_gravity")){ Vec3 look=p.m_20154_(); Vec3 m=p.m_20184_(); double y=p.m_6144_()?-.32:Math.max(-.18,Math.min(.34,.12+look.f_82480_*.4)); p.m_20256_(m.m_165921_(new Vec3(look.f_82479_*.22,y,look.f_82481_*.22),.22)); p.f_19789_=0; p.f_19864_=true; p.m_7292_(new MobEffectInstance(MobEffects.f_19591_,20,0,false,false)); } if(v.equals("human_torpedo")) torpedo(p);
    }
    /**
     * Nothing happens before tick 8. The radius then grows 0.8 per tick, from 0.8 at age 8 to the
     * 12 cap at age 22. Targets need an unblocked ray from the raised origin. Strength is 1 minus
     * distance over 24: at 6 blocks s is 0.75, so 21 damage, or 10 for players. Hit UUIDs stop at
     * 64.
     */
    static void sonic(ServerPlayer p){ CompoundTag d=data(p); int age=(int)(now(p)-d.m_128454_("started")); if(age<8) return; Vec3 o=new Vec3(d.m_128459_("ox"),d.m_128459_("oy"),d.m_128459_("oz")); double r=Math.min(12,(age-7)*.8); if(age==8) sound(p,SoundEvents.f_215771_,1,.85f); ListTag hits=d.m_128437_("hits",8); for(LivingEntity e:(List<LivingEntity>)p.m_284548_().m_6443_(LivingEntity.class,new AABB(o,o).m_82400_(r+2),t->target(p,t)&&t.m_20182_().m_82557_(o)<=r*r&&p.m_9236_().m_45547_(new ClipContext(o.m_82520_(0,p.m_20192_(),0),t.m_146892_(),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p)).m_6662_()==HitResult.Type.MISS)){ String id=e.m_20148_().toString(); if(hits.size()>=64) break; boolean seen=false; for(Tag t:hits) if(t.m_7916_().equals(id)){ seen=true; break; } if(seen) continue; hits.add(StringTag.m_129297_(id)); float s=(float)(1-e.m_20182_().m_82554_(o)/24); e.m_6469_(p.m_269291_().m_269075_(p),e instanceof Player?Math.min(10,14*s):28*s); Vec3 k=e.m_20182_().m_82546_(o).m_82541_().m_82490_(1.6*s); e.m_5997_(k.f_82479_,.35,k.f_82481_); e.f_19864_=true; } d.m_128365_("hits",hits); }
    // checks the swept bounding box in quarter-block steps against world border, height limits and collisions
    static boolean clearBody(ServerPlayer p,Vec3 move){ int steps=Math.max(1,(int)Math.ceil(move.m_82553_()/.25)); for(int i=1;i<=steps;i++){ AABB box=p.m_20191_().m_82383_(move.m_82490_((double)i/steps)); if(!p.m_9236_().m_6857_().m_61935_(box)||box.f_82289_<p.m_9236_().m_141937_()||box.f_82292_>=p.m_9236_().m_151558_()||!p.m_9236_().m_45756_(p,box)) return false; } return true; }
    /**
     * Each tick the heading blends 0.18 toward the current look and is renormalized, then moves
     * 1.45 blocks. Over 24 ticks this is at most about 35 blocks. m_6144_ ends the flight. A
     * blocked path stops the player dead. Up to 16 entities whose widened box contains or crosses
     * the mid-body segment take 24 damage and end the flight. Every path past these early returns
     * refreshes an 80-tick safe landing.
     */
    static void torpedo(ServerPlayer p){ CompoundTag d=data(p); Vec3 dir=new Vec3(d.m_128459_("dx"),d.m_128459_("dy"),d.m_128459_("dz")).m_165921_(p.m_20154_(),.18).m_82541_(); d.m_128347_("dx",dir.f_82479_); d.m_128347_("dy",dir.f_82480_); d.m_128347_("dz",dir.f_82481_); Vec3 move=dir.m_82490_(1.45); if(p.m_6144_()){ stop(p); status(p); return; } if(!clearBody(p,move)){ stop(p); p.m_20256_(Vec3.f_82478_); p.f_19864_=true; PeacemakerNetwork.effect(p,"torpedo_impact",12); return; } Vec3 eye=p.m_20182_().m_82520_(0,p.m_20206_()*.5,0); Vec3 swept=eye.m_82549_(move); List<LivingEntity> hit=p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82369_(move).m_82400_(.3),e->target(p,e)&&visible(p,e)&&(e.m_20191_().m_82400_(p.m_20205_()*.5).m_82390_(eye)||e.m_20191_().m_82400_(p.m_20205_()*.5).m_82371_(eye,swept).isPresent())); if(!hit.isEmpty()){ hit.stream().limit(16).forEach(t->{ damage(p,t,24); t.m_5997_(dir.f_82479_,.35,dir.f_82481_); t.f_19864_=true; }); stop(p); PeacemakerNetwork.effect(p,"torpedo_impact",12); } else p.m_20256_(move); p.f_19789_=0; p.f_19864_=true; d.m_128356_("safe_landing",now(p)+80); }
    /**
     * HIGH priority, and damage tagged f_268738_ is never changed. Active screwdriver or torpedo
     * cancels the hit, and standard variants take 85%.
     */
    @SubscribeEvent(priority=EventPriority.HIGH) public static void hurt(LivingHurtEvent e){ if(!(e.getEntity() instanceof ServerPlayer p)||!ready(p)||e.getSource().m_269533_(DamageTypeTags.f_268738_)) return; String v=variant(p); if(data(p).m_128454_("active")>now(p)&&v.equals(data(p).m_128461_("variant"))&&(v.equals("screwdriver")||v.equals("human_torpedo"))) e.setCanceled(true); else if(v.equals("standard")||v.equals("new_standard")) e.setAmount(e.getAmount()*.85f); }
    /**
     * Cancels only one fall inside the window, then clears it.
     */
    @SubscribeEvent public static void fall(LivingFallEvent e){ if(e.getEntity() instanceof ServerPlayer p&&variant(p).equals("human_torpedo")&&ready(p)&&data(p).m_128454_("safe_landing")>now(p)){ e.setCanceled(true); data(p).m_128473_("safe_landing"); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){ if(e.getEntity() instanceof ServerPlayer p) stop(p); }
    /**
     * Clears the landing window so it cannot carry across dimensions.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){ if(e.getEntity() instanceof ServerPlayer p){ stop(p); data(p).m_128473_("safe_landing"); status(p); } }
    /**
     * Sends a still-running sustained power, other than xray_vision, to a player who starts
     * watching its user, with the remaining ticks.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking e){ if(!(e.getEntity() instanceof ServerPlayer viewer)||!(e.getTarget() instanceof ServerPlayer p)) return; String v=variant(p); int ticks=(int)(data(p).m_128454_("active")-now(p)); if(ticks>0&&ready(p)&&sustained(v)&&!v.equals("xray_vision")) PeacemakerNetwork.to(viewer,p,v,ticks); }
    @SubscribeEvent public static void death(LivingDeathEvent e){ if(e.getEntity() instanceof ServerPlayer p) stop(p); }
    /**
     * Cooldowns and the stored variant carry to the new player. Running-effect keys are dropped so
     * nothing resumes after respawn.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e){ CompoundTag d=data(e.getOriginal()).m_6426_(); d.m_128473_("active"); d.m_128473_("safe_landing"); d.m_128473_("hits"); e.getEntity().getPersistentData().m_128365_("sbs_peacemaker",d); }
    /**
     * Registers "peacemaker activate" for the executing player, with activate's return value as
     * the command result.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e){ e.getDispatcher().register(Commands.m_82127_("peacemaker").then(Commands.m_82127_("activate").executes(c->activate(c.getSource().m_81375_())))); }
}
