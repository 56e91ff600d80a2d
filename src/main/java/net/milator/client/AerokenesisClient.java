/*
 * Client-side handling of server-synced flight state. State packets store a CompoundTag per player
 * in AerokenesisService.CLIENT and record in SEEN the local tick clock when each arrived; effect
 * packets are queued in FX. For the local player, a flying state starts a local ride: travel
 * drives movement through AerokenesisMotion, and input swallows key movement and sends a bitmask
 * back through AerokenesisNetwork. Render hooks read the same tags to pose models, tilt bodies,
 * and draw effects, trails and a wind loop. The client tick ages out stale data, and prepare wipes
 * everything when the client's level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.AerokenesisMotion;
import net.milator.AerokenesisNetwork;
import net.milator.AerokenesisService;
import net.milator.DeadmanGhost;
import net.milator.NegativeManService;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Forge registers the annotated static methods for client-only events; the other public methods
 * are entry points called from outside this class.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class AerokenesisClient {
    /**
     * A missing entry yields a fresh empty tag that is not stored, so every key reads as false or
     * 0 and writes to it are lost.
     */
    public static CompoundTag state(Player player) {
        return AerokenesisService.CLIENT.getOrDefault(player.m_20148_(), new CompoundTag());
    }
    /**
     * Each frame pairs an effect packet with the clock tick it arrived on, so its age is clock
     * minus born.
     */
    record Frame(AerokenesisNetwork.Fx fx,int born){} static final ArrayDeque<Frame> FX=new ArrayDeque<>();
    /**
     * Each player's trail points are kept newest first, with at most 14 points per player and at
     * most 32 players.
     */
    record Trail(Vec3 at,int tick){} static final Map<UUID,Deque<Trail>>TRAILS=new LinkedHashMap<>();
    /**
     * SEEN holds the clock tick of each owner's last state packet; clock counts only unpaused
     * client ticks; keys is the last input mask sent; serial grows with every input packet;
     * gravityBefore is the flag restored through m_20242_ when localRide ends.
     */
    static final Map<UUID,Integer>SEEN=new HashMap<>(); static Object world; static int clock,keys,serial; static boolean localRide,gravityBefore; static WindLoop loop;
    /**
     * The level is compared by identity. Before clearing, the local player's saved flag is
     * restored so a ride cannot outlive a level change. The packet handlers and the tick call this
     * first, so data from an old level never mixes with the new one.
     */
    static void prepare(){Minecraft client=Minecraft.m_91087_();if(world!=client.f_91073_){if(localRide&&client.f_91074_!=null)client.f_91074_.m_20242_(gravityBefore);world=client.f_91073_;localRide=false;clock=0;keys=0;SEEN.clear();FX.clear();TRAILS.clear();AerokenesisService.CLIENT.clear();if(loop!=null)loop.end();loop=null;}}
    /**
     * The tag is stamped with "received" so that renderers can add the ticks elapsed since the
     * packet to its pose counters. Only the local player gets movement correction, and only in
     * modes 1 to 3. Non-finite data, or a squared speed over 9, is ignored. The first flying
     * packet adopts the server's motion. If the player is more than 6 blocks off (squared 36),
     * they snap to the target. Between 1.5 and 6 blocks, they move 35% of the way, so 4 blocks off
     * becomes 2.6. Ending a ride prefers the packet's "gravity" key over the saved value.
     */
    public static void state(AerokenesisNetwork.State packet){prepare();CompoundTag data=packet.data();if(data==null)return;data.m_128405_("received",clock);AerokenesisService.CLIENT.put(packet.owner(),data);SEEN.put(packet.owner(),clock);Minecraft client=Minecraft.m_91087_();if(client.f_91074_==null||!packet.owner().equals(client.f_91074_.m_20148_()))return;LocalPlayer self=client.f_91074_;boolean flying=data.m_128471_("active")&&data.m_128451_("mode")>=1&&data.m_128451_("mode")<=3;if(flying){Vec3 target=new Vec3(data.m_128459_("x"),data.m_128459_("y"),data.m_128459_("z")),motion=new Vec3(data.m_128459_("vx"),data.m_128459_("vy"),data.m_128459_("vz"));if(!Double.isFinite(target.m_82556_()+motion.m_82556_())||motion.m_82556_()>9.0)return;if(!localRide){gravityBefore=data.m_128471_("gravity");self.m_20256_(motion);}double off=self.m_20182_().m_82557_(target);if(off>36.0)self.m_146884_(target);else if(off>2.25)self.m_146884_(self.m_20182_().m_165921_(target,.35));self.m_20242_(true);localRide=true;}else if(localRide){self.m_20242_(data.m_128441_("gravity")?data.m_128471_("gravity"):gravityBefore);localRide=false;TRAILS.remove(self.m_20148_());}}
    /**
     * The oldest frames are dropped first, so the queue never exceeds 96.
     */
    public static void effect(AerokenesisNetwork.Fx effect){prepare();while(FX.size()>=96)FX.removeFirst();FX.addLast(new Frame(effect,clock));}
    /**
     * Returning true means movement was handled. When AerokenesisMotion.safe rejects the step, it
     * still returns true, so the player stays in place that tick. The floor probe depth is 6 in
     * mode 1 and 24 otherwise. After the move, a set f_19862_ cuts horizontal velocity to 40%, and
     * f_19789_ is reset every handled tick.
     */
    public static boolean travel(Player player){Minecraft client=Minecraft.m_91087_();if(player!=client.f_91074_||!localRide)return false;CompoundTag data=state(player);if(!data.m_128471_("active"))return false;int mode=data.m_128451_("mode");double floor=AerokenesisMotion.floor(player,mode==1?6:24);Vec3 motion=AerokenesisMotion.step(mode,keys,player.m_146908_(),player.m_146909_(),player.m_20184_(),data.m_128451_("mastery"),floor,player.m_20186_(),data.m_128459_("speed_scale"));if(!AerokenesisMotion.safe(player,motion))return true;player.m_20242_(true);player.m_20256_(motion);player.m_6478_(MoverType.SELF,motion);if(player.f_19862_)player.m_20256_(player.m_20184_().m_82542_(.4,1,.4));player.f_19789_=0;return true;}
    /**
     * The six input flags take bits 1 to 32 in field order, and the key mapping takes bit 64; for
     * example, the first and fifth flags give 17. While a screen is open, the mask is fixed at 2.
     * A packet is sent when the mask changes, and also on every even clock tick. Afterwards the
     * impulses and the two last flags are cleared, so ordinary movement does not act during the
     * ride.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent event){Minecraft client=Minecraft.m_91087_();if(event.getEntity()!=client.f_91074_||!localRide)return;Input input=event.getInput();int mask=client.f_91080_!=null?2:(input.f_108568_?1:0)|(input.f_108569_?2:0)|(input.f_108570_?4:0)|(input.f_108571_?8:0)|(input.f_108572_?16:0)|(input.f_108573_?32:0)|(client.f_91066_.f_92091_.m_90857_()?64:0);if(mask!=keys||clock%2==0)AerokenesisNetwork.input(mask,++serial);keys=mask;input.f_108567_=0;input.f_108566_=0;input.f_108572_=false;input.f_108573_=false;}
    /**
     * Every player skin renderer gets its own RideLayer.
     */
    public static void layers(EntityRenderersEvent.AddLayers event){for(String skin:event.getSkins()){PlayerRenderer renderer=event.getSkin(skin);if(renderer!=null)renderer.m_115326_(new RideLayer(renderer));}}
    /**
     * Skips players that are inactive or flagged by m_20145_. For a charge, the midpoint of both
     * hand points is found in model space. Inverting the current pose matrix gives the local point
     * that maps to the render origin, and translating by it returns drawing to that origin; the
     * same offset is passed to current. The feet effect sits 0.04 below the averaged sole point
     * and scales with speed.
     */
    static final class RideLayer extends RenderLayer<AbstractClientPlayer,PlayerModel<AbstractClientPlayer>>{RideLayer(PlayerRenderer parent){super(parent);}public void m_6494_(PoseStack pose,MultiBufferSource buffers,int light,AbstractClientPlayer player,float limbSwing,float limbSwingAmount,float partialTick,float age,float headYaw,float headPitch){CompoundTag data=state(player);int mode=data.m_128451_("mode");if(!data.m_128471_("active")||player.m_20145_())return;PlayerModel<AbstractClientPlayer>model=m_117386_();if(data.m_128451_("charge")>0){Vec3 centre=handPoint(model.f_102812_).m_82549_(handPoint(model.f_102811_)).m_82490_(.5);pose.m_85836_();pose.m_85837_(centre.f_82479_,centre.f_82480_,centre.f_82481_);Vector3f local=new Matrix4f(pose.m_85850_().m_252922_()).invert().transformPosition(new Vector3f());Vec3 offset=new Vec3(local.x,local.y,local.z);pose.m_85837_(offset.f_82479_,offset.f_82480_,offset.f_82481_);AerokenesisVisuals.current(pose,buffers.m_6299_(RenderType.m_110502_()),Vec3.f_82478_,new Vec3(0,0,-1),offset,2,age,.72F);pose.m_85849_();}if(data.m_128471_("flying")&&mode!=0){Vec3 feet=sole(model.f_102814_).m_82549_(sole(model.f_102813_)).m_82490_(.5);pose.m_85836_();pose.m_85837_(feet.f_82479_,feet.f_82480_+.04,feet.f_82481_);AerokenesisVisuals.ride(pose,buffers.m_6299_(RenderType.m_110502_()),mode,age,0,player.m_20184_().m_82553_());pose.m_85849_();}}}
    /**
     * A fresh PoseStack with only the limb's own transform puts the point in model space, 0.65
     * units along the limb's local y axis.
     */
    static Vec3 handPoint(ModelPart hand){PoseStack local=new PoseStack();hand.m_104299_(local);Vector3f point=local.m_85850_().m_252922_().transformPosition(new Vector3f(0,.65F,0));return new Vec3(point.x,point.y,point.z);}
    /**
     * This works like handPoint but measures 0.75 units along the leg.
     */
    static Vec3 sole(ModelPart leg){PoseStack local=new PoseStack();leg.m_104299_(local);Vector3f point=local.m_85850_().m_252922_().transformPosition(new Vector3f(0,.75F,0));return new Vec3(point.x,point.y,point.z);}
    /**
     * Horizontal speed under 0.12 adds nothing, and rising motion reduces the angle. For example,
     * horizontal speed 0.57 with no vertical motion gives atan2(0.45,0.45)*0.8, about 0.63
     * radians. The result is clamped to 0 to 1.05.
     */
    static float tilt(Player player){Vec3 motion=player.m_20184_();double speed=motion.m_165924_();return(float)Math.max(0,Math.min(1.05,Math.atan2(Math.max(0,speed-.12),.45)*.8-Math.atan2(motion.f_82480_,Math.max(.1,speed))*.2));}
    /**
     * Linear interpolation: an amount of 0 keeps current, and 1 reaches target.
     */
    static float blend(float current,float target,float amount){return current+(target-current)*amount;}
    /**
     * Mode 4 without flying is posed as mode 0. The pose counter advances locally between packets:
     * with duration 20, 15 ticks left and 3 ticks elapsed, poseAge is 8. Skips m_5833_ players,
     * DeadmanGhost and projecting states.
     */
    public static void pose(PlayerModel<?> model,LivingEntity entity){if(!(entity instanceof Player player))return;CompoundTag data=state(player);if(!data.m_128471_("active")||player.m_5833_()||DeadmanGhost.active(player)||NegativeManService.projecting(player))return;float age=player.f_19797_+Minecraft.m_91087_().m_91296_(),elapsed=clock-data.m_128451_("received")+Minecraft.m_91087_().m_91296_();int mode=data.m_128451_("mode")==4&&!data.m_128471_("flying")?0:data.m_128451_("mode"),pose=data.m_128451_("pose");float poseLength=data.m_128451_("pose_duration");apply(model,mode,pose,age,poseLength-data.m_128451_("pose_left")+elapsed,poseLength,data.m_128471_("left"),player.m_20184_().m_82553_(),player.m_21205_().m_41619_(),player.m_21206_().m_41619_(),data.m_128471_("meditate"));if(mode==4&&data.m_128471_("flying"))model.f_102808_.f_104203_-=tilt(player);}
    /**
     * The mode bases set rotations outright, and meditate then overrides the legs and arms; an arm
     * moves only when its hand is empty. The envelope ramps in over 3 ticks and out over the last
     * 4. With length 20, it is 0.5 at age 1.5, 1 at age 10 and 0.5 at age 18. A length of 0 or
     * less zeroes both envelope and progress, so the action poses do nothing. The last step copies
     * the posed parts into the second-layer parts so both layers match.
     */
    public static void apply(PlayerModel<?> model,int mode,int pose,float age,float poseAge,float poseLength,boolean left,double speed,boolean emptyMain,boolean emptyOffhand,boolean meditate){if(mode==1){model.f_102814_.f_104203_=model.f_102813_.f_104203_=-1.05F;model.f_102814_.f_104205_=-.28F;model.f_102813_.f_104205_=.28F;model.f_102810_.f_104203_=.12F;if(emptyMain){model.f_102811_.f_104203_=-.3F;model.f_102811_.f_104205_=.65F;}if(emptyOffhand){model.f_102812_.f_104203_=-.3F;model.f_102812_.f_104205_=-.65F;}}if(mode==2){model.f_102810_.f_104204_=(float)Math.sin(age*.035)*.08F;if(emptyMain){model.f_102811_.f_104203_=-.35F;model.f_102811_.f_104205_=.55F;}if(emptyOffhand){model.f_102812_.f_104203_=-.35F;model.f_102812_.f_104205_=-.55F;}model.f_102813_.f_104203_=.05F;model.f_102814_.f_104203_=-.05F;}if(mode==3){model.f_102810_.f_104204_=.38F;model.f_102810_.f_104203_=.13F;model.f_102813_.f_104203_=.3F;model.f_102814_.f_104203_=-.42F;model.f_102814_.f_104205_=-.1F;model.f_102813_.f_104205_=.12F;if(emptyMain){model.f_102811_.f_104203_=-.2F;model.f_102811_.f_104205_=.95F;}if(emptyOffhand){model.f_102812_.f_104203_=-.4F;model.f_102812_.f_104205_=-.85F;}}if(mode==4){float lean=(float)Math.min(.85,speed*.65);model.f_102810_.f_104203_=.05F;model.f_102813_.f_104203_=model.f_102814_.f_104203_=.08F+lean*.08F;model.f_102813_.f_104205_=.08F;model.f_102814_.f_104205_=-.08F;if(emptyMain){model.f_102811_.f_104203_=.25F+lean*.5F;model.f_102811_.f_104205_=.65F;}if(emptyOffhand){model.f_102812_.f_104203_=.25F+lean*.5F;model.f_102812_.f_104205_=-.65F;}}if(meditate){model.f_102813_.f_104203_=model.f_102814_.f_104203_=-1.4F;model.f_102813_.f_104205_=.7F;model.f_102814_.f_104205_=-.7F;if(emptyMain){model.f_102811_.f_104203_=-.8F;model.f_102811_.f_104204_=-.2F;}if(emptyOffhand){model.f_102812_.f_104203_=-.8F;model.f_102812_.f_104204_=.2F;}}float envelope=poseLength<=0?0:Math.max(0,Math.min(1,Math.min(poseAge/3,(poseLength-poseAge)/4))),progress=poseLength<=0?0:Math.max(0,Math.min(1,poseAge/poseLength));ModelPart arm=left?model.f_102812_:model.f_102811_;if(pose==1&&emptyMain){arm.f_104203_=blend(arm.f_104203_,-1.5F+model.f_102808_.f_104203_,envelope);arm.f_104204_=blend(arm.f_104204_,model.f_102808_.f_104204_+(left?-.18F:.18F)*(1-progress),envelope);arm.f_104205_=blend(arm.f_104205_,0,envelope);model.f_102810_.f_104204_+=(left?-.2:.2)*Math.sin(progress*Math.PI)*envelope;}if(pose==2){if(emptyMain){model.f_102811_.f_104203_=blend(model.f_102811_.f_104203_,-1.1F,envelope);model.f_102811_.f_104204_=blend(model.f_102811_.f_104204_,-1.2F+progress*2.1F,envelope);model.f_102811_.f_104205_=blend(model.f_102811_.f_104205_,.35F,envelope);}if(emptyOffhand){model.f_102812_.f_104203_=blend(model.f_102812_.f_104203_,-.4F,envelope);model.f_102812_.f_104205_=blend(model.f_102812_.f_104205_,-.7F,envelope);}model.f_102810_.f_104204_+=(-.4F+progress*.8F)*envelope;}if(pose==3){model.f_102814_.f_104203_=blend(model.f_102814_.f_104203_,-.65F,envelope);if(emptyMain)model.f_102811_.f_104205_=blend(model.f_102811_.f_104205_,1.25F,envelope);if(emptyOffhand)model.f_102812_.f_104205_=blend(model.f_102812_.f_104205_,-1.25F,envelope);}if(pose==4||pose==5||pose==6){float lift=pose==4?-.6F:-1.35F+model.f_102808_.f_104203_,tilt=pose==6?.55F*(1-progress)+.12F:pose==4?.65F:.16F;if(emptyMain){model.f_102811_.f_104203_=blend(model.f_102811_.f_104203_,lift,envelope);model.f_102811_.f_104204_=blend(model.f_102811_.f_104204_,-tilt,envelope);model.f_102811_.f_104205_=blend(model.f_102811_.f_104205_,.12F,envelope);}if(emptyOffhand){model.f_102812_.f_104203_=blend(model.f_102812_.f_104203_,lift,envelope);model.f_102812_.f_104204_=blend(model.f_102812_.f_104204_,tilt,envelope);model.f_102812_.f_104205_=blend(model.f_102812_.f_104205_,-.12F,envelope);}}model.f_103378_.m_104315_(model.f_102810_);model.f_103374_.m_104315_(model.f_102812_);model.f_103375_.m_104315_(model.f_102811_);model.f_103376_.m_104315_(model.f_102814_);model.f_103377_.m_104315_(model.f_102813_);}
    /**
     * Holds the entity ids whose pose stack before pushed, so that after pops exactly once for
     * each push.
     */
    static final Set<Integer>PUSHED=new HashSet<>();
    /**
     * Lowest priority plus the cancel check means a push happens only for renders that proceed.
     * Pitch is velocity dotted with the body-yaw facing vector, times 0.18 and clamped to ±0.3; a
     * forward speed of 1 gives 0.18 radians. Both rotations share one horizontal axis, so they
     * add. The translate up 0.9 and back makes them pivot around that height, and meditate first
     * lowers the model by 0.32.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void before(RenderPlayerEvent.Pre event){if(event.isCanceled())return;Player player=event.getEntity();CompoundTag data=state(player);if(!data.m_128471_("active"))return;float pitch=data.m_128471_("flying")?(float)Math.max(-.30,Math.min(.30,player.m_20184_().m_82526_(new Vec3(-Math.sin(player.f_20883_*0.017453292F),0,Math.cos(player.f_20883_*0.017453292F)))*.18)):0,barrel=data.m_128451_("mode")==4&&data.m_128471_("flying")?tilt(player):0;if(pitch==0&&barrel==0&&!data.m_128471_("meditate"))return;event.getPoseStack().m_85836_();PUSHED.add(player.m_19879_());if(data.m_128471_("meditate"))event.getPoseStack().m_85837_(0,-.32,0);event.getPoseStack().m_85837_(0,.9,0);float yaw=player.f_20883_*0.017453292F;event.getPoseStack().m_252781_(new Quaternionf().rotationAxis(barrel,(float)Math.cos(yaw),0,(float)Math.sin(yaw)));event.getPoseStack().m_252781_(new Quaternionf().rotationAxis(pitch,(float)Math.cos(yaw),0,(float)Math.sin(yaw)));event.getPoseStack().m_85837_(0,-.9,0);}
    /**
     * Highest priority pops before other listeners. Because remove returns false for ids that were
     * never pushed, no unmatched pop happens.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST) public static void after(RenderPlayerEvent.Post event){if(PUSHED.remove(event.getEntity().m_19879_()))event.getPoseStack().m_85849_();}
    /**
     * The remaining ticks are the packet's pose_left minus the ticks since it arrived, never below
     * 0. The hand bobs by 0.035*sin(remaining*0.4) and is pushed back 0.05 while any remain.
     */
    @SubscribeEvent public static void firstPerson(RenderHandEvent event){LocalPlayer player=Minecraft.m_91087_().f_91074_;if(player==null||!state(player).m_128471_("active"))return;CompoundTag data=state(player);if(data.m_128451_("pose")>0){double remaining=Math.max(0,data.m_128451_("pose_left")-(clock-data.m_128451_("received")));if(remaining>0)event.getPoseStack().m_85837_(0,.035*Math.sin(remaining*.4),-.05);}}
    /**
     * 9216 is 96 squared, which culls effects and players beyond 96 blocks. Effects are drawn at
     * their age in ticks plus the partial tick. Guard draws three curls at angles 0, 2 and 4
     * radians. Mode 2 flight draws a type-7 effect from the stored floor up to the player when the
     * gap is between 0 and 25. Ids in "sense" that are not loaded are skipped.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;Minecraft client=Minecraft.m_91087_();if(client.f_91073_==null)return;Vec3 camera=event.getCamera().m_90583_();MultiBufferSource.BufferSource buffers=client.m_91269_().m_110104_();VertexConsumer vertices=buffers.m_6299_(RenderType.m_110502_());for(Frame frame:FX)if(frame.fx.from().m_82557_(camera)<9216)AerokenesisVisuals.effect(event.getPoseStack(),vertices,frame.fx,camera,clock-frame.born+event.getPartialTick());for(AbstractClientPlayer player:client.f_91073_.m_6907_()){CompoundTag data=state(player);if(!data.m_128471_("active")||player.m_20238_(camera)>9216)continue;float age=player.f_19797_+event.getPartialTick();Vec3 at=player.m_20318_(event.getPartialTick());if(data.m_128471_("guard"))for(int i=0;i<3;i++)AerokenesisVisuals.curl(event.getPoseStack(),vertices,at.m_82520_(0,.95,0),new Vec3(Math.sin(i*2),.3,Math.cos(i*2)),camera,1.25,age*.065+i*2,.35F,4.71238898038469);if(data.m_128451_("mode")==2&&data.m_128471_("flying")){double floor=data.m_128459_("floor"),height=at.f_82480_-floor;if(height>0&&height<25)AerokenesisVisuals.effect(event.getPoseStack(),vertices,new AerokenesisNetwork.Fx(7,new Vec3(at.f_82479_,floor,at.f_82481_),at.m_82520_(0,.1,0),30),camera,age%10+8);}if(data.m_128451_("charge")>0&&player==client.f_91074_&&client.f_91066_.m_92176_().m_90612_())AerokenesisVisuals.current(event.getPoseStack(),vertices,player.m_20299_(event.getPartialTick()).m_82549_(player.m_20252_(event.getPartialTick()).m_82490_(.95)).m_82520_(0,-.35,0),player.m_20252_(event.getPartialTick()),camera,2,age,.55F);for(int id:data.m_128465_("sense")){Entity other=client.f_91073_.m_6815_(id);if(other!=null)AerokenesisVisuals.curl(event.getPoseStack(),vertices,other.m_20318_(event.getPartialTick()).m_82520_(0,other.m_20206_()*.55,0),new Vec3(0,1,0),camera,.45,age*.07+id,.5F,5.026548245743669);}}
        // Each segment is drawn twice with opposite offsets. Alpha falls from 0.28 to 0 over 14
        // ticks, so a point 7 ticks old gets 0.14. Copying to a list allows indexed pairs.
        for(Map.Entry<UUID,Deque<Trail>>entry:TRAILS.entrySet()){Player player=client.f_91073_.m_46003_(entry.getKey());if(player==null||!state(player).m_128471_("flying"))continue;List<Trail>points=new ArrayList<>(entry.getValue());for(int i=0;i+1<points.size();i++){float fade=Math.max(0,1-(clock+event.getPartialTick()-points.get(i).tick)/14)*.28F;for(int side=0;side<2;side++){Vec3 swirl=new Vec3(Math.sin(points.get(i).tick*.25+side*Math.PI)*.18,(side-.5)*.25,0);AerokenesisVisuals.line(event.getPoseStack(),vertices,points.get(i).at.m_82549_(swirl),points.get(i+1).at.m_82549_(swirl),camera,.024,fade);}}}
        // Ending the batch draws the shared buffer at this stage, not with later geometry.
        buffers.m_109912_(RenderType.m_110502_());}
    /**
     * Pausing returns before clock advances, so effect and trail ages freeze. State not refreshed
     * within 65 ticks is dropped along with its trail and, for the local player, the ride. The
     * keys are copied first because entries are removed during the loop. Trails collect for flying
     * players moving faster than 0.2 per tick within 96 blocks. A jump of more than 8 blocks
     * clears the old points. The wind loop restarts whenever none is playing.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){if(event.phase!=TickEvent.Phase.END)return;prepare();Minecraft client=Minecraft.m_91087_();if(client.m_91104_())return;clock++;FX.removeIf(frame->clock-frame.born>=frame.fx.ticks());for(UUID id:List.copyOf(SEEN.keySet()))if(clock-SEEN.get(id)>65){SEEN.remove(id);AerokenesisService.CLIENT.remove(id);TRAILS.remove(id);if(client.f_91074_!=null&&id.equals(client.f_91074_.m_20148_())&&localRide){client.f_91074_.m_20242_(gravityBefore);localRide=false;}}if(client.f_91073_==null)return;TRAILS.keySet().removeIf(id->client.f_91073_.m_46003_(id)==null||!state(client.f_91073_.m_46003_(id)).m_128471_("flying"));for(AbstractClientPlayer player:client.f_91073_.m_6907_()){if(!state(player).m_128471_("flying")||!(player.m_20184_().m_82556_()>.04)||client.f_91074_!=null&&!(player.m_20280_(client.f_91074_)<9216)||!TRAILS.containsKey(player.m_20148_())&&TRAILS.size()>=32)continue;Deque<Trail>trail=TRAILS.computeIfAbsent(player.m_20148_(),key->new ArrayDeque<>());Vec3 at=player.m_20182_().m_82520_(0,player.m_20206_()*.5,0);if(!trail.isEmpty()&&trail.peekFirst().at.m_82557_(at)>64)trail.clear();trail.addFirst(new Trail(at,clock));while(trail.size()>14||!trail.isEmpty()&&clock-trail.peekLast().tick>14)trail.removeLast();}if(client.f_91074_!=null&&state(client.f_91074_).m_128471_("flying")){if(loop==null||loop.m_7801_()){loop=new WindLoop(client.f_91074_);client.m_91106_().m_120367_(loop);}}}
    /**
     * The sound is looping with no delay. Each tick it follows the player; volume is 0.06 plus
     * 0.12 times speed, capped at 0.35, and pitch is 0.7 plus 0.2 times speed, capped at 1.4, so
     * speed 1 gives 0.18 and 0.9. It stops once the player is removed or stops flying.
     */
    static final class WindLoop extends AbstractTickableSoundInstance{final Player player;WindLoop(Player player){super(SoundEvents.f_11886_,SoundSource.PLAYERS,RandomSource.m_216327_());this.player=player;f_119578_=true;f_119579_=0;f_119573_=.02F;}void end(){m_119609_();}public boolean m_7784_(){return true;}public void m_7788_(){if(player.m_213877_()||!state(player).m_128471_("flying")){m_119609_();return;}f_119575_=player.m_20185_();f_119576_=player.m_20186_();f_119577_=player.m_20189_();f_119573_=(float)Math.min(.35,.06+player.m_20184_().m_82553_()*.12);f_119574_=(float)Math.min(1.4,.7+player.m_20184_().m_82553_()*.2);}}
    /**
     * Only hostile, neutral and ambient sounds not flagged by m_7796_ are checked. A sound is
     * cancelled when a "quiet" player within 4 blocks of the local player is also within 6 blocks
     * of it.
     */
    @SubscribeEvent public static void quiet(PlaySoundEvent event){Minecraft client=Minecraft.m_91087_();if(client.f_91074_==null||event.getSound()==null||event.getSound().m_7796_())return;SoundSource source=event.getSound().m_8070_();if(source!=SoundSource.HOSTILE&&source!=SoundSource.NEUTRAL&&source!=SoundSource.AMBIENT)return;for(AbstractClientPlayer player:client.f_91073_.m_6907_())if(state(player).m_128471_("quiet")&&player.m_20280_(client.f_91074_)<16&&player.m_20182_().m_82557_(new Vec3(event.getSound().m_7772_(),event.getSound().m_7780_(),event.getSound().m_7778_()))<36){event.setSound(null);return;}}
}
