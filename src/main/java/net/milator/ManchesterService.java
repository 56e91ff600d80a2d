/*
 * Runs a telepathy power on the server. Commands go through cast and targeted, which start either
 * a Control (puppet steering, or a walk to a chosen point for suggestion) or a timed Mental effect
 * (nightmare, vertigo, shock, hysteria, riot) on a living target. Active effects sit in static
 * maps keyed by UUID. Once per server tick, advance walks those maps to move victims, drain and
 * refill the willpower bar, and tear down effects whose conditions have lapsed. end and
 * finishMental undo an effect, grant immunity and push state to clients through sync; Forge events
 * call them on damage, death, logout, dimension change and server stop.
 */
package net.milator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.threetag.palladium.power.IPowerHolder;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.SuperpowerUtil;
import net.threetag.palladium.power.energybar.EnergyBar;

@Mod.EventBusSubscriber(modid = "sbs")
public final class ManchesterService {
    public static final ResourceLocation POWER =
            new ResourceLocation("sbs", "manchester_black");

    /**
     * Active Controls keyed by the victim's UUID, so a target can hold at most one Control at a
     * time.
     */
    static final Map<UUID, Control> CONTROLS = new HashMap<>();
    /**
     * Active Mental effects keyed by the target's UUID; mental() replaces an existing entry
     * instead of stacking a second one.
     */
    static final Map<UUID, Mental> MENTAL = new HashMap<>();
    /**
     * The pending suggestion target, keyed by the caster's UUID and valid until Selection.until;
     * advance prunes expired entries.
     */
    static final Map<UUID, Selection> SELECTED = new HashMap<>();
    /**
     * Victim UUID mapped to the tick before which no new Control or Mental may start on it, as
     * checked by immune().
     */
    static final Map<UUID, Long> IMMUNE = new HashMap<>();
    /**
     * Persistent-data key that holds a mob's original flag while it is controlled, so join() can
     * restore it if the mob reloads without a live Control.
     */
    static final String AI = "sbs_manchester_saved_ai";
    /**
     * Keys accepted by cast; "release" is handled before this check and is deliberately absent.
     */
    static final Set<String> ACTIONS = Set.of("read","disarm","nightmare","vertigo","suggestion","puppet","riot","shock","hysteria");

    static final class Control {
        /**
         * noAi snapshots the mob's m_21525_ flag at creation; end() writes it back after start()
         * forces the flag on.
         */
        final ServerPlayer owner; final LivingEntity target; final String kind; final long until; final Vec3 goal; final boolean noAi;
        /**
         * forward and strafe hold the owner's last puppet input, and resistance counts the
         * victim's sustained sneaking. inputAt and victimInputAt start at -100, so advance treats
         * input as stale, and applies no movement or resistance, until a fresh input arrives.
         */
        int forward, strafe, resistance, occluded; boolean resist; long inputAt=-100, victimInputAt=-100, lastDrain;
        /**
         * until is an absolute tick, now plus the duration d; lastDrain starts at creation, so the
         * first puppet drain happens 20 ticks in.
         */
        Control(ServerPlayer o,LivingEntity t,String k,Vec3 goal,int d){owner=o;target=t;kind=k;this.goal=goal;until=now(o)+d;noAi=t instanceof Mob m&&m.m_21525_();lastDrain=now(o);}    
    }
    /**
     * Target UUID picked by the first Suggestion press, plus the tick at which the choice expires.
     */
    record Selection(UUID target,long until) {}
    // Mental kinds: 1 nightmare, 2 vertigo, 3 shock, 4 hysteria, 5 riot
    static final class Mental {
        /**
         * prior is the mob's m_5448_ value when the effect started; for riot, finishMental hands
         * it back if the provoked creature is still the current target.
         */
        final ServerPlayer owner; final LivingEntity target; final int kind; final long until; final LivingEntity prior,provoked; int resistance; boolean resist; long inputAt=-100;
        Mental(ServerPlayer o,LivingEntity t,int kind,int d,LivingEntity p){owner=o;target=t;this.kind=kind;until=now(o)+d;prior=t instanceof Mob m?m.m_5448_():null;provoked=p;}
    }

    /**
     * Every deadline, cooldown and immunity below is compared against this counter from the server
     * level returned by m_129783_.
     */
    static long now(ServerPlayer p){return p.f_8924_.m_129783_().m_46467_();}
    /**
     * Lazily creates the "sbs_manchester" sub-compound in the player's persistent data; cooldown
     * deadlines and the "initialized" flag live there.
     */
    static CompoundTag data(Player p){CompoundTag names=p.getPersistentData();if(!names.m_128441_("sbs_manchester"))names.m_128365_("sbs_manchester",new CompoundTag());return names.m_128469_("sbs_manchester");}
    /**
     * Returns null when Dampening blocks this power or the holder is absent; callers treat null as
     * "power not usable".
     */
    public static IPowerHolder holder(Player p){return Dampening.blocked(p,POWER)?null:PowerManager.getPowerHandler(p).map(h->(IPowerHolder)h.getPowerHolders().get(POWER)).orElse(null);}    
    /**
     * True only if the holder exists and the named ability exists and is unlocked.
     */
    static boolean trained(Player p,String key){IPowerHolder h=holder(p);return h!=null&&h.getAbilities().get(key)!=null&&h.getAbilities().get(key).isUnlocked();}
    static EnergyBar meter(Player p){IPowerHolder h=holder(p);return h==null?null:h.getEnergyBars().get("willpower");}
    /**
     * Gate for the caster: the player must be alive, free of the other services' control and
     * capture states, hold the power with telepathy unlocked, and not be a Control victim.
     */
    static boolean ready(ServerPlayer p){return p.m_6084_()&&!StarroService.controlled(p)&&!p.m_5833_()&&holder(p)!=null&&trained(p,"telepathy")&&!DeadmanService.controlled(p)&&!DeadmanService.possessing(p)&&!DeadmanGhost.active(p)&&!CompressService.captured(p)&&!StatueService.active(p)&&!CONTROLS.containsKey(p.m_20148_());}
    /**
     * Targeting radius in blocks; eligible compares squared distances, so 32 becomes 1024.
     */
    static int range(ServerPlayer p){return trained(p,"reach")?32:20;}
    /**
     * Appends POWER to the player's existing superpower ids, only when the natural-power rule
     * allows it, the player doesn't already have it, isn't wearing an inhibitor, and the power is
     * registered.
     */
    public static boolean awaken(ServerPlayer p){if(!ServerPowerRules.natural(p,POWER))return false;if(SuperpowerUtil.hasSuperpower(p,POWER)||InhibitorService.wearing(p))return false;if(PowerManager.getInstance(p.m_9236_()).getPower(POWER)==null)return false;List<ResourceLocation>ids=new ArrayList<>(SuperpowerUtil.getSuperpowerIds(p));ids.add(POWER);SuperpowerUtil.setSuperpowerIds(p,ids);p.m_213846_(Component.m_237113_("Manchester Black awakened. Train telepathic tricks in Palladium. Puppet Strings: steer with WASD, look to turn, press again to release. Victims can hold sneak to resist."));return true;}

    /**
     * Rejects invalid or protected targets: self, allies, owned pets, bosses, armor stands, and
     * players when PvP is off or m_7099_ fails. A mob with m_21525_ set is refused unless it is
     * already in CONTROLS, since start() sets that flag on its own victims. The last check
     * requires squared distance within range squared and a passing m_142582_ test.
     */
    static boolean eligible(ServerPlayer p,LivingEntity e){if(e==null||e==p||StarroService.controlled(e)||!e.m_6084_()||e.m_213877_()||e.m_9236_()!=p.m_9236_()||e.m_5833_()||e.m_20147_()||e.m_20159_()||e.m_5803_()||p.m_7307_(e)||e.m_7307_(p)||e instanceof OwnableEntity o&&o.m_21805_()!=null||e instanceof EnderDragon||e instanceof WitherBoss||e instanceof Warden||e instanceof ArmorStand)return false;if(e instanceof Mob m&&m.m_21525_()&&!CONTROLS.containsKey(e.m_20148_()))return false;if(DeadmanService.controlled(e)||InhibitorService.wearing(e))return false;if(e instanceof ServerPlayer sp&&(sp.m_7500_()||!p.f_8924_.m_129799_()||!p.m_7099_(sp)||CompressService.captured(sp)||StatueService.active(sp)||DeadmanGhost.active(sp)||DeadmanService.possessing(sp)))return false;return e.m_20280_(p)<=range(p)*range(p)&&p.m_142582_(e);}    
    /**
     * Casts a segment from the eye to NovaService.aim and keeps the eligible entity whose inflated
     * box the segment enters nearest the eye. d starts at the segment's squared length plus .01,
     * so any hit along the segment qualifies.
     */
    static LivingEntity target(ServerPlayer p){Vec3 a=p.m_146892_(),b=NovaService.aim(p,range(p));LivingEntity best=null;double d=a.m_82557_(b)+.01;for(LivingEntity e:p.m_284548_().m_6443_(LivingEntity.class,new AABB(a,b).m_82400_(.7),x->eligible(p,x))){var hit=e.m_20191_().m_82400_(.2).m_82371_(a,b);if(hit.isPresent()&&a.m_82557_(hit.get())<d){d=a.m_82557_(hit.get());best=e;}}return best;}
    static boolean immune(ServerPlayer p,LivingEntity e){return IMMUNE.getOrDefault(e.m_20148_(),0L)>now(p);}
    /**
     * Fails without side effects if the bar is missing or short, or if the "cd_"+key deadline is
     * still ahead. Example: read at tick 1000 costs 4 and stores 1000 plus
     * MutationService.cooldown(p,30).
     */
    static boolean spend(ServerPlayer p,String key,int sp,int cd){EnergyBar m=meter(p);if(m==null||m.get()<sp||now(p)<data(p).m_128454_("cd_"+key))return false;m.add(-sp);data(p).m_128356_("cd_"+key,now(p)+MutationService.cooldown(p,cd));return true;}    
    static void tell(ServerPlayer p,String s){p.m_5661_(Component.m_237113_("[Manchester] "+s),true);}
    static void sound(ServerPlayer p,SoundEvent e,float pitch){p.m_9236_().m_5594_(null,p.m_20183_(),e,SoundSource.PLAYERS,.65f,pitch);}
    static void link(ServerPlayer p,LivingEntity t,String key,int d){ManchesterNetwork.effect(p,t.m_19879_(),key,t.m_20182_(),d);sound(p,SoundEvents.f_276532_,.70f);}    

    /**
     * "release" ends everything the caster owns and reports 1 if anything was cleared. A second
     * "puppet" press ends the current puppet before the readiness checks. A second "suggestion"
     * press with a live selection needs a block hit on the top face within range; the goal sits
     * .03 above it. A failed second press returns 0 and doesn't re-select, while an expired or
     * missing selection falls through to pick a new target.
     */
    public static int cast(ServerPlayer p,String key){if(key.equals("release")){int c=0;for(Control co:List.copyOf(CONTROLS.values()))if(co.owner==p){end(co,true);c++;}for(Mental m:List.copyOf(MENTAL.values()))if(m.owner==p){finishMental(m,true);c++;}if(SELECTED.remove(p.m_20148_())!=null)c++;return c>0?1:0;}if(key.equals("puppet")&&owned(p)!=null){end(owned(p),true);return 1;}if(!ACTIONS.contains(key)||!ready(p)||!trained(p,key))return 0;if(key.equals("shock")||key.equals("hysteria"))return area(p,key);if(key.equals("suggestion")){Selection s=SELECTED.get(p.m_20148_());if(s!=null&&s.until>now(p)){Entity e=p.m_284548_().m_8791_(s.target);HitResult hr=p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),p.m_146892_().m_82549_(p.m_20154_().m_82490_(range(p))),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,p));if(e instanceof LivingEntity le&&eligible(p,le)&&hr.m_6662_()==HitResult.Type.BLOCK&&((BlockHitResult)hr).m_82434_()==Direction.UP){Vec3 d=hr.m_82450_().m_82520_(0,.03,0);if(!standSafe(le,d)||!start(p,le,key,d,100,25,240))return 0;SELECTED.remove(p.m_20148_());return 1;}return 0;}}LivingEntity t=target(p);if(t==null){tell(p,"Look directly at a visible mind within "+range(p)+" blocks.");return 0;}return targeted(p,key,t);}    

    /**
     * read and disarm run before the immunity check, so they still work on resisting minds. The
     * first suggestion press only checks cooldown and a 25-point bar, without spending; the cost
     * is paid in start() on the second press. riot needs another eligible, non-allied monster near
     * the target, picks the nearest, and points the target at it. Any other key maps to Mental
     * kind 1 or 2.
     */
    static int targeted(ServerPlayer p,String key,LivingEntity t){if(!ready(p)||!trained(p,key)||!eligible(p,t))return 0;if(key.equals("read")){if(!spend(p,key,4,30))return 0;tell(p,t.m_7755_().getString()+": "+Math.round(t.m_21223_())+" health; holding "+t.m_21205_().m_41786_().getString()+(t instanceof Mob m&&m.m_5448_()!=null?"; focused on "+m.m_5448_().m_7755_().getString():""));ManchesterNetwork.privateEffect(p,p.m_19879_(),t.m_19879_(),"read",t.m_20182_(),60);return 1;}if(key.equals("disarm")){if(t.m_21205_().m_41619_()||!spend(p,key,12,160))return 0;t.m_5810_();if(t instanceof ServerPlayer sp){sp.m_182294_(false);sp.f_36095_.m_38946_();}else{var item=t.m_19983_(t.m_21205_().m_41620_(1));if(item!=null)item.m_32010_(40);}link(p,t,"disarm",20);return 1;}if(immune(p,t)||CONTROLS.containsKey(t.m_20148_())){tell(p,"That mind is resisting. Try another target.");return 0;}if(key.equals("suggestion")){if(now(p)<data(p).m_128454_("cd_suggestion")||meter(p)==null||meter(p).get()<25)return 0;SELECTED.put(p.m_20148_(),new Selection(t.m_20148_(),now(p)+100));ManchesterNetwork.privateEffect(p,p.m_19879_(),t.m_19879_(),"select",t.m_20182_(),100);tell(p,"Mind selected. Aim at the top of a nearby floor block and press Suggestion again.");return 1;}if(key.equals("puppet")){if(!p.m_20096_()||owned(p)!=null)return 0;return start(p,t,key,Vec3.f_82478_,trained(p,"mastery")?200:120,30,360)?1:0;}if(key.equals("riot")){if(!(t instanceof Monster)){return 0;}Monster a=p.m_284548_().m_6443_(Monster.class,t.m_20191_().m_82400_(10),m->m!=t&&m.m_6084_()&&!m.m_21525_()&&!m.m_7307_(p)&&!p.m_7307_(m)&&eligible(p,m)).stream().min(Comparator.comparingDouble(t::m_20280_)).orElse(null);if(a==null||!spend(p,key,24,300))return 0;mental(p,t,5,120,a);((Monster)t).m_6710_(a);link(p,t,"riot",120);return 1;}int k=key.equals("nightmare")?1:key.equals("vertigo")?2:0;if(k==0)return 0;if(!spend(p,key,key.equals("nightmare")?20:16,200))return 0;mental(p,t,k,trained(p,"mastery")?160:100,null);link(p,t,key,20);return 1;}    
    /**
     * Collects eligible, non-immune, uncontrolled entities within 7 blocks for shock or 12 for
     * hysteria, with 49 and 144 being those radii squared. Sorting by distance plus the n++>=8
     * break means only the eight nearest are affected. Shock also damages each target, knocks it
     * .45 horizontally away from the caster plus .12 upward, and marks the change with f_19864_.
     */
    static int area(ServerPlayer p,String key){List<LivingEntity> t=p.m_284548_().m_6443_(LivingEntity.class,p.m_20191_().m_82400_(key.equals("shock")?7:12),e->eligible(p,e)&&!immune(p,e)&&!CONTROLS.containsKey(e.m_20148_())&&e.m_20280_(p)<=(key.equals("shock")?49:144));t.sort(Comparator.comparingDouble(p::m_20280_));if(t.isEmpty()||!spend(p,key,key.equals("shock")?28:70,key.equals("shock")?240:900))return 0;int n=0;for(LivingEntity e:t){if(n++>=8)break;if(key.equals("shock")){e.m_6469_(p.m_269291_().m_269104_(p,p),trained(p,"mastery")?10:6);e.m_20256_(e.m_20184_().m_82549_(e.m_20182_().m_82546_(p.m_20182_()).m_82542_(1,0,1).m_82541_().m_82490_(.45)).m_82520_(0,.12,0));e.f_19864_=true;mental(p,e,3,20,null);}else mental(p,e,4,100,null);}ManchesterNetwork.effect(p,-1,key,p.m_20182_(),30);sound(p,SoundEvents.f_11880_,.7f);return 1;}    
    /**
     * Finishing the old effect without immunity matters: immunity here would make the target
     * immune to the effect now being applied.
     */
    static void mental(ServerPlayer p,LivingEntity t,int k,int d,LivingEntity prov){var old=MENTAL.remove(t.m_20148_());if(old!=null)finishMental(old,false);MENTAL.put(t.m_20148_(),new Mental(p,t,k,d,prov));sync(t);if(t instanceof ServerPlayer sp&&(k==1||k==4))ManchesterNetwork.privateEffect(sp,p.m_19879_(),t.m_19879_(),"phantoms",t.m_20182_(),d);}    
    /**
     * spend is checked last, so energy is charged only after every other precondition passes.
     * Saving the mob's flag under AI before forcing m_21557_(true) lets join() and end() put it
     * back.
     */
    static boolean start(ServerPlayer p,LivingEntity t,String key,Vec3 goal,int d,int sp,int cd){if(immune(p,t)||CONTROLS.containsKey(t.m_20148_())||!standSafe(t,t.m_20182_())||!spend(p,key,sp,cd))return false;Control c=new Control(p,t,key,goal,d);CONTROLS.put(t.m_20148_(),c);if(t instanceof Mob m){m.getPersistentData().m_128379_(AI,c.noAi);m.m_21557_(true);m.m_21573_().m_26573_();}t.m_5810_();t.m_20256_(Vec3.f_82478_);sync(t);sync(p);link(p,t,key,d);if(t instanceof ServerPlayer sv)tell(sv,"Hold sneak to break the mental grip. Taking damage also frees you.");return true;}
    /**
     * Linear scan for the caster's puppet; at most one exists, because the puppet branch refuses
     * to start while owned(p) is non-null.
     */
    static Control owned(ServerPlayer p){for(Control c:CONTROLS.values())if(c.owner==p&&c.kind.equals("puppet"))return c;return null;}
    public static boolean locked(ServerPlayer p){return CONTROLS.containsKey(p.m_20148_())||owned(p)!=null;}
    public static boolean victim(ServerPlayer p){return CONTROLS.containsKey(p.m_20148_());}

    /**
     * Role sent to the client is 2 for a Control victim, 1 for a puppeteer, and 0 otherwise. The
     * remaining-ticks value prefers the victim's Control, then the owned puppet, then any Mental
     * effect.
     */
    static void sync(LivingEntity e){if(!(e instanceof ServerPlayer p))return;Control c=CONTROLS.get(p.m_20148_());Mental m=MENTAL.get(p.m_20148_());ManchesterNetwork.state(p,c!=null?2:owned(p)!=null?1:0,m==null?0:m.kind,c!=null?(int)(c.until-now(p)):owned(p)!=null?(int)(owned(p).until-now(p)):m!=null?(int)(m.until-now(p)):0);}
    /**
     * Drops inputs outside -1..1. A Control victim's input counts only as resistance. For a
     * puppeteer, only the first input in a given tick is kept. Otherwise, the input feeds
     * resistance against a Mental effect.
     */
    public static void input(ServerPlayer p,int f,int s,boolean r){if(Math.abs(f)>1||Math.abs(s)>1)return;Control c=CONTROLS.get(p.m_20148_());if(c!=null){c.resist=r;c.victimInputAt=now(p);return;}Control o=owned(p);if(o!=null&&o.inputAt!=now(p)){o.forward=f;o.strafe=s;o.inputAt=now(p);return;}Mental m=MENTAL.get(p.m_20148_());if(m!=null){m.resist=r;m.inputAt=now(p);}}
    /**
     * Forward axis (-sin, 0, cos) and strafe axis (cos, 0, sin) of the yaw, normalised and scaled
     * to .18. Example: yaw 0 with f=1, s=0 gives (0, 0, .18).
     */
    static Vec3 steering(float yaw,int f,int s){double a=Math.toRadians(yaw);return new Vec3(-Math.sin(a)*f+Math.cos(a)*s,0,Math.cos(a)*f+Math.sin(a)*s).m_82541_().m_82490_(.18);}    
    /**
     * A position is standable only if the block .08 below is loaded, the moved box stays inside
     * the world border and hits no collisions or m_46855_ blocks, and the floor has an upward
     * face. Three specific floor blocks are also excluded.
     */
    static boolean standSafe(LivingEntity e,Vec3 pos){Level l=e.m_9236_();BlockPos floor=BlockPos.m_274446_(pos.m_82520_(0,-.08,0));AABB box=e.m_20191_().m_82383_(pos.m_82546_(e.m_20182_()));return l.m_46805_(floor)&&l.m_6857_().m_61935_(box)&&l.m_45756_(e,box)&&!l.m_46855_(box)&&l.m_8055_(floor).m_60783_(l,floor,Direction.UP)&&!l.m_8055_(floor).m_60713_(Blocks.f_50450_)&&!l.m_8055_(floor).m_60713_(Blocks.f_50683_)&&!l.m_8055_(floor).m_60713_(Blocks.f_50684_);}
    /**
     * Any vector longer than 1 is cut to .18, and a near-zero vector returns false. If the full
     * move is unsafe, it tries the X part alone, then the Z part alone, before giving up. Players
     * get their connection position set so the client follows the server-side move.
     */
    static boolean step(LivingEntity e,Vec3 d){if(d.m_82556_()>1)d=d.m_82541_().m_82490_(.18);if(d.m_82556_()<1e-5)return false;if(!standSafe(e,e.m_20182_().m_82549_(d))){if(Math.abs(d.f_82479_)>.001&&standSafe(e,e.m_20182_().m_82520_(d.f_82479_,0,0)))d=new Vec3(d.f_82479_,0,0);else if(Math.abs(d.f_82481_)>.001&&standSafe(e,e.m_20182_().m_82520_(0,0,d.f_82481_)))d=new Vec3(0,0,d.f_82481_);else return false;}e.m_20256_(Vec3.f_82478_);e.m_6478_(MoverType.SELF,d);if(e instanceof ServerPlayer sp)sp.f_8906_.m_9774_(sp.m_20185_(),sp.m_20186_(),sp.m_20189_(),sp.m_146908_(),sp.m_146909_());return true;}
    /**
     * Removing the map entry first means later sync calls already see the victim as free. Controls
     * grant 120 ticks of immunity, while finishMental grants 80.
     */
    static void end(Control c,boolean immunity){CONTROLS.remove(c.target.m_20148_());if(c.target instanceof Mob m){m.m_21557_(c.noAi);m.getPersistentData().m_128473_(AI);}c.target.m_20256_(Vec3.f_82478_);if(immunity)IMMUNE.put(c.target.m_20148_(),now(c.owner)+120);sync(c.target);sync(c.owner);ManchesterNetwork.effect(c.owner,c.target.m_19879_(),"release",c.target.m_20182_(),12);}
    /**
     * Riot hands back the prior target only if the mob still targets the provoked creature, so a
     * target the mob chose itself is kept.
     */
    static void finishMental(Mental m,boolean immunity){MENTAL.remove(m.target.m_20148_());if(m.target instanceof Mob mob&&m.kind==5&&mob.m_5448_()==m.provoked)mob.m_6710_(m.prior!=null&&m.prior.m_6084_()?m.prior:null);if(immunity)IMMUNE.put(m.target.m_20148_(),now(m.owner)+80);sync(m.target);if(m.target instanceof ServerPlayer p)ManchesterNetwork.privateEffect(p,m.owner.m_19879_(),m.target.m_19879_(),"clear_phantoms",m.target.m_20182_(),0);}
    /**
     * Works on copies of the map values because end and finishMental remove entries while the loop
     * runs.
     */
    static void cancel(ServerPlayer p){for(Control c:List.copyOf(CONTROLS.values()))if(c.owner==p||c.target==p)end(c,true);for(Mental m:List.copyOf(MENTAL.values()))if(m.owner==p||m.target==p)finishMental(m,true);SELECTED.remove(p.m_20148_());sync(p);}    
    /**
     * For each Control, any lapsed condition ends it with immunity. Those conditions include
     * leaving the range+4 leash (for example, 24 squared is 576), more than 8 consecutive failed
     * m_142582_ checks, or 40 net ticks of fresh resistance (resistance drops by 1 on any tick
     * without it). A puppet drains 6 every 20 ticks and steers only with input from the last 6
     * ticks. A suggestion walks at .15 until within .4 blocks horizontally (.16 squared). For
     * Mental mobs, riot re-asserts the provoked target, vertigo turns 17 degrees per tick, shock
     * stands still, and the other kinds walk .12 away from the caster. Finally, willpower is
     * capped at 120 or 180, filled once on first use, and refilled by 5 every 20 ticks when no
     * puppet is held.
     */
    static void advance(MinecraftServer s){for(Control c:List.copyOf(CONTROLS.values())){if(!ready(c.owner)||!c.target.m_6084_()||c.target.m_213877_()||c.owner.m_7307_(c.target)||c.target.m_7307_(c.owner)||(c.target instanceof ServerPlayer sp&&(!c.owner.f_8924_.m_129799_()||!c.owner.m_7099_(sp)))||c.target.m_9236_()!=c.owner.m_9236_()||now(c.owner)>=c.until||c.owner.m_20280_(c.target)>(range(c.owner)+4)*(range(c.owner)+4)||InhibitorService.wearing(c.target)||(c.target instanceof ServerPlayer sp&&(sp.m_5833_()||sp.m_7500_()||CompressService.captured(sp)||StatueService.active(sp)||DeadmanService.controlled(sp)))){end(c,true);continue;}c.occluded=c.owner.m_142582_(c.target)?0:c.occluded+1;if(c.occluded>8){end(c,true);continue;}if(c.resist&&now(c.owner)-c.victimInputAt<=6)c.resistance++;else c.resistance=Math.max(0,c.resistance-1);if(c.resistance>=40){end(c,true);continue;}if(c.kind.equals("puppet")){if(!c.owner.m_20096_()||c.owner.m_20159_()){end(c,true);continue;}EnergyBar bar=meter(c.owner);if(now(c.owner)-c.lastDrain>=20){c.lastDrain=now(c.owner);if(bar==null||bar.get()<6){end(c,true);continue;}bar.add(-6);}step(c.target,now(c.owner)-c.inputAt<=6?steering(c.owner.m_146908_(),c.forward,c.strafe):Vec3.f_82478_);}else{Vec3 d=c.goal.m_82546_(c.target.m_20182_()).m_82542_(1,0,1);if(d.m_82556_()<.16){end(c,true);continue;}step(c.target,d.m_82541_().m_82490_(.15));}if(now(c.owner)%20==0){sync(c.owner);sync(c.target);}}for(Mental m:List.copyOf(MENTAL.values())){if(!ready(m.owner)||!m.target.m_6084_()||m.target.m_213877_()||m.owner.m_7307_(m.target)||m.target.m_7307_(m.owner)||(m.target instanceof ServerPlayer sp&&(!m.owner.f_8924_.m_129799_()||!m.owner.m_7099_(sp)))||m.target.m_9236_()!=m.owner.m_9236_()||now(m.owner)>=m.until||InhibitorService.wearing(m.target)||(m.target instanceof ServerPlayer sp&&(sp.m_5833_()||sp.m_7500_()||DeadmanService.controlled(sp)||CompressService.captured(sp)||StatueService.active(sp)))){finishMental(m,true);continue;}if(m.resist&&now(m.owner)-m.inputAt<=6)m.resistance++;else m.resistance=Math.max(0,m.resistance-1);if(m.resistance>=40){finishMental(m,true);continue;}if(m.target instanceof Mob mob){if(m.kind==5){if(m.provoked!=null&&m.provoked.m_6084_())mob.m_6710_(m.provoked);else finishMental(m,true);}else{mob.m_21573_().m_26573_();Vec3 d=m.target.m_20182_().m_82546_(m.owner.m_20182_()).m_82542_(1,0,1).m_82541_();if(m.kind==2)d=steering((float)((now(m.owner)*17)),1,0).m_82541_();if(m.kind!=3)step(m.target,d.m_82490_(.12));}}if(now(m.owner)%20==0)sync(m.target);}SELECTED.entrySet().removeIf(e->s.m_129783_().m_46467_()>=e.getValue().until);IMMUNE.entrySet().removeIf(e->s.m_129783_().m_46467_()>=e.getValue());for(ServerPlayer p:s.m_6846_().m_11314_()){if(holder(p)==null)continue;EnergyBar bar=meter(p);int cap=trained(p,"reservoir")?180:120;bar.setOverriddenMaxValue(cap);bar.setMax(cap);if(!data(p).m_128471_("initialized")){bar.set(cap);data(p).m_128379_("initialized",true);}if(now(p)%20==0&&owned(p)==null)bar.add(5);}}

    /**
     * Runs advance once per server tick, at the END phase.
     */
    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e){if(e.phase==TickEvent.Phase.END){MinecraftServer server=ServerLifecycleHooks.getCurrentServer();if(server!=null)advance(server);}}
    /**
     * Any positive, uncanceled damage to either side ends that Control; Mental effects are not
     * affected.
     */
    @SubscribeEvent public static void damage(LivingHurtEvent e){if(e.getAmount()<=0||e.isCanceled())return;for(Control c:List.copyOf(CONTROLS.values()))if(c.owner==e.getEntity()||c.target==e.getEntity())end(c,true);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)cancel(p);}    
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)cancel(p);}    
    /**
     * A dying player loses everything they own or suffer, while a non-player only loses the
     * effects placed on itself.
     */
    @SubscribeEvent public static void death(LivingDeathEvent e){if(e.getEntity() instanceof ServerPlayer p) cancel(p); else { Control c=CONTROLS.get(e.getEntity().m_20148_()); if(c!=null) end(c,true); Mental m=MENTAL.get(e.getEntity().m_20148_()); if(m!=null) finishMental(m,true);} }    
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)sync(p);}    
    /**
     * Carries cooldown deadlines and the "initialized" flag over to the respawned player, so
     * respawning neither resets cooldowns nor refills the bar again.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e){e.getEntity().getPersistentData().m_128365_("sbs_manchester",data(e.getOriginal()).m_6426_());}    
    /**
     * On the server side, restores and clears the saved flag for a mob that is not the object held
     * by a live Control. This also covers a reloaded copy that shares a controlled mob's UUID.
     */
    @SubscribeEvent public static void join(EntityJoinLevelEvent e){if(!e.getLevel().m_5776_()&&e.getEntity() instanceof Mob m&&m.getPersistentData().m_128441_(AI)&&(!CONTROLS.containsKey(m.m_20148_())||CONTROLS.get(m.m_20148_()).target!=m)){m.m_21557_(m.getPersistentData().m_128471_(AI));m.getPersistentData().m_128473_(AI);}}    
    /**
     * Effects end without immunity here, since IMMUNE is cleared right after.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent e){for(Control c:List.copyOf(CONTROLS.values()))end(c,false);for(Mental m:List.copyOf(MENTAL.values()))finishMental(m,false);SELECTED.clear();IMMUNE.clear();}

    /**
     * The bare /manchester command prints help, and each subcommand calls cast with its key,
     * returning cast's 0 or 1 as the command result.
     */
    @SubscribeEvent public static void commands(RegisterCommandsEvent e){var root=Commands.m_82127_("manchester").executes(x->{tell(x.getSource().m_81375_(),"Train and bind telepathic tricks in Palladium. /manchester release ends your effects.");return 1;});for(String key:new String[]{"read","disarm","nightmare","vertigo","suggestion","puppet","riot","shock","hysteria","release"})root.then(Commands.m_82127_(key).executes(x->cast(x.getSource().m_81375_(),key)));e.getDispatcher().register(root);}        
}
