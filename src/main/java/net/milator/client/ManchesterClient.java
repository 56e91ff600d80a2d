/*
 * Keeps client-side state for effects that arrive over the network and renders them. state()
 * stores a clamped role, kind and countdown, and effect() either queues a visual or spawns three
 * orbiting phantom creepers. The Forge handlers then read that shared static state on every tick
 * and frame. The tick handler advances a private clock, counts down, expires entries and, while a
 * role or kind is active, sends key state through ManchesterNetwork. Other handlers freeze or
 * invert movement, block interaction keys, roll the camera, tint the screen and draw the effects.
 * state, effect and tick call prepare() first, so changing level wipes everything.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ManchesterNetwork;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ManchesterClient {
    /**
     * Pairs a received effect with the clock value at arrival, so its age is clock minus start.
     */
    record Visual(ManchesterNetwork.Effect effect, int start) {}
    /**
     * anchor is the orbit centre and start and end are clock values. index (0 to 2) sets the orbit
     * angle and the age at which the phantom bursts and stops rendering.
     */
    record Phantom(Creeper creeper, Vec3 anchor, int start, int end, int index) {}
    /**
     * Kept only to compare by identity against the current level inside prepare().
     */
    private static Object world;
    /**
     * Advances only on unpaused END ticks while a level and a player exist. Every age in this
     * class is a difference against it.
     */
    private static int clock;
    /**
     * Clamped to 0..2. Any nonzero role freezes movement, and role 2 also cancels interaction keys
     * and keeps the overlay on.
     */
    private static int role;
    /**
     * Clamped to 0..5. Kind 3 freezes movement, kinds 2 and 4 invert it and roll the camera, and
     * any nonzero kind shows the overlay.
     */
    private static int kind;
    /**
     * Countdown in ticks, at most 240. When tick() brings it to zero, role, kind and phantoms are
     * reset; it also drives the overlay fade.
     */
    private static int remaining;
    private static final List<Visual> visuals = new ArrayList<>();
    private static final List<Phantom> phantoms = new ArrayList<>();
    /**
     * Also resets clock, so ages of anything added afterwards start from zero again.
     */
    static void clear() { visuals.clear(); phantoms.clear(); remaining = 0; kind = 0; role = 0; clock = 0; }
    /**
     * Example: ticks 300 with kind 7 gives remaining 240 and kind 5. A ticks value of zero or
     * below forces role and kind to 0 whatever was sent.
     */
    public static void state(ManchesterNetwork.State value) { prepare(); role = Math.max(0,Math.min(2,value.role())); kind = Math.max(0,Math.min(5,value.kind())); remaining = Math.max(0,Math.min(240,value.ticks())); if(remaining==0){kind=0;role=0;} }
    // Drops all client state whenever the loaded level changes.
    private static void prepare() { Minecraft minecraft = Minecraft.m_91087_(); if(world != minecraft.f_91073_){ clear(); world = minecraft.f_91073_; } }
    public static void effect(ManchesterNetwork.Effect value) {
        prepare();
        Minecraft minecraft = Minecraft.m_91087_();
        // Runs after prepare() so that a level change still clears state even when the message is
        // dropped.
        if(minecraft.f_91073_==null||minecraft.f_91074_==null)return;
        if(value.kind().equals("clear_phantoms")){phantoms.clear();return;}
        // Removes puppet and suggestion visuals on the same target id, then falls through so the
        // release effect itself is queued as a visual.
        if(value.kind().equals("release"))visuals.removeIf(visual->visual.effect.target()==value.target()&&(visual.effect.kind().equals("puppet")||visual.effect.kind().equals("suggestion")));
        // A new set replaces any existing phantoms rather than adding to them.
        if(value.kind().equals("phantoms")) {
            phantoms.clear();
            // Entity ids become -15000, -15001 and -15002. Lifetime is capped at 200 ticks, so
            // ticks 500 gives end = clock + 200.
            for(int index=0;index<3;++index){
                // Client-only creepers with negative ids so they never clash with server entities.
                Creeper entity = EntityType.f_20558_.m_20615_(minecraft.f_91073_); if(entity==null)continue; entity.m_20225_(true);entity.m_21557_(true);entity.m_20242_(true);entity.m_20234_(-15000-index);phantoms.add(new Phantom(entity,value.at(),clock,clock+Math.min(200,value.ticks()),index));
            }
            // Returns early, so a phantoms message never becomes a visual.
            minecraft.f_91073_.m_7785_(minecraft.f_91074_.m_20185_(),minecraft.f_91074_.m_20186_(),minecraft.f_91074_.m_20189_(),SoundEvents.f_11837_,SoundSource.PLAYERS,.55F,.65F,false); return;
        }
        // Oldest-first eviction keeps at most 64 visuals.
        if(visuals.size()>=64)visuals.remove(0); visuals.add(new Visual(value,clock));
    }
    /**
     * The clock increments before expiry. A visual lives while clock - start <= min(240, ticks):
     * with ticks 30 and start 100, it goes at clock 131. A failed player-status check clears all
     * state and skips the rest. Input is sent on even clocks as two axes in -1..1 plus one key
     * flag; with a screen open both axes are sent as 0. Each phantom orbits at angle index*2π/3 +
     * 0.6 and faces the player. Its radius shrinks by 0.033 per tick from 4 down to 1.1, reached
     * near age 88. At age 60, 70 or 80 by index it bursts with a particle and a sound.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){ if(event.phase!=TickEvent.Phase.END)return; prepare(); Minecraft minecraft = Minecraft.m_91087_(); if(minecraft.f_91073_==null||minecraft.f_91074_==null||minecraft.m_91104_())return; clock++; if(remaining>0&&--remaining==0){kind=0;role=0;phantoms.clear();} visuals.removeIf(visual->clock-visual.start>Math.min(240,visual.effect.ticks())); phantoms.removeIf(value->clock>=value.end); if(minecraft.f_91074_.m_5833_()||!minecraft.f_91074_.m_6084_()){clear();return;} if((role>0||kind>0)&&clock%2==0){boolean menu=minecraft.f_91080_!=null; ManchesterNetwork.input(menu?0:(minecraft.f_91066_.f_92085_.m_90857_()?1:0)-(minecraft.f_91066_.f_92087_.m_90857_()?1:0),menu?0:(minecraft.f_91066_.f_92086_.m_90857_()?1:0)-(minecraft.f_91066_.f_92088_.m_90857_()?1:0),minecraft.f_91066_.f_92090_.m_90857_());} for(Phantom phantom:phantoms){ int age=clock-phantom.start; phantom.creeper.f_19797_=age;double orbit=phantom.index*Math.PI*2/3+.6;double radius=Math.max(1.1,4-age*.033); Vec3 position=phantom.anchor.m_82520_(Math.sin(orbit)*radius,0,Math.cos(orbit)*radius); phantom.creeper.m_146884_(position); float yaw=(float)(Math.atan2(minecraft.f_91074_.m_20185_()-position.f_82479_,position.f_82481_-minecraft.f_91074_.m_20189_())*180/Math.PI); phantom.creeper.m_146922_(yaw);phantom.creeper.m_5616_(yaw);phantom.creeper.f_20883_=yaw; if(age==60+phantom.index*10){minecraft.f_91073_.m_7106_(ParticleTypes.f_123813_,position.f_82479_,position.f_82480_+1,position.f_82481_,0,0,0);minecraft.f_91073_.m_7785_(position.f_82479_,position.f_82480_,position.f_82481_,SoundEvents.f_11913_,SoundSource.PLAYERS,.3F,.8F,false);} } }
    /**
     * Freezing takes precedence over inversion. Freezing zeroes both impulses and both flags,
     * while kinds 2 and 4 only negate the two impulses.
     */
    @SubscribeEvent public static void input(MovementInputUpdateEvent event){ if(role>0||kind==3){Input input=event.getInput();input.f_108566_=0;input.f_108567_=0;input.f_108572_=false;input.f_108573_=false;}else if(kind==2||kind==4){event.getInput().f_108567_=-event.getInput().f_108567_;event.getInput().f_108566_=-event.getInput().f_108566_;}}
    /**
     * Cancels the action and suppresses the arm swing as well.
     */
    @SubscribeEvent public static void interaction(InputEvent.InteractionKeyMappingTriggered event){if(role==2){event.setCanceled(true);event.setSwingHand(false);}}
    /**
     * Roll swings by ±4 degrees with a period of about 70 ticks. Adding the partial tick keeps it
     * smooth between ticks.
     */
    @SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event){if(Minecraft.m_91087_().f_91080_!=null)return; if(kind==2||kind==4)event.setRoll(event.getRoll()+(float)Math.sin((clock+event.getPartialTick())*.09)*4);}
    /**
     * Fade is min(1, remaining/10), so it stays full until the last 10 ticks: remaining 5 gives
     * alpha byte 17. Each gradient runs between the tinted colour and the same colour with a zero
     * alpha byte, over the top and bottom fifths of the screen.
     */
    @SubscribeEvent public static void overlay(RenderGuiEvent.Pre event){Minecraft minecraft=Minecraft.m_91087_(); if(minecraft.f_91074_==null||(kind==0&&role!=2))return; float alpha=Math.min(1,remaining/10f);GuiGraphics graphics=event.getGuiGraphics();int width=minecraft.m_91268_().m_85445_();int height=minecraft.m_91268_().m_85446_();graphics.m_280024_(0,0,width,height/5,((int)(34*alpha)<<24)|0x873cd4,0x873cd4);graphics.m_280024_(0,height*4/5,width,height,0x873cd4,((int)(34*alpha)<<24)|0x873cd4);}
    /**
     * Squared distance 4096 culls anything beyond 64 blocks. Phantoms render until their burst age
     * and are translated relative to the camera. The source is flushed once, then every visual is
     * batched into a single YakaTrailRenderType.LINE buffer and flushed. A visual's alpha fades
     * over its final 12 ticks: ticks 40 at age 34 gives 0.5. An owner or target that cannot be
     * found falls back to the effect's at position, and the owner end is raised by 1.6.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){ if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return; Minecraft minecraft=Minecraft.m_91087_(); if(minecraft.f_91073_==null)return; Vec3 camera=event.getCamera().m_90583_(); MultiBufferSource.BufferSource source=minecraft.m_91269_().m_110104_(); PoseStack pose=event.getPoseStack(); for(Phantom phantom:phantoms){ if(clock-phantom.start>=60+phantom.index*10)continue;Vec3 at=phantom.creeper.m_20182_(); if(at.m_82557_(camera)>4096)continue; pose.m_85836_(); pose.m_85837_(at.f_82479_-camera.f_82479_,at.f_82480_-camera.f_82480_,at.f_82481_-camera.f_82481_); minecraft.m_91290_().m_114382_(phantom.creeper).m_7392_(phantom.creeper,phantom.creeper.m_146908_(),event.getPartialTick(),pose,source,15728880); pose.m_85849_(); } source.m_109911_(); VertexConsumer consumer=source.m_6299_(YakaTrailRenderType.LINE); for(Visual visual:visuals){ ManchesterNetwork.Effect effect=visual.effect; if(effect.at().m_82557_(camera)>4096)continue; float age=clock-visual.start+event.getPartialTick();float alpha=Math.min(1,Math.max(0,(effect.ticks()-age)/12));Entity owner=minecraft.f_91073_.m_6815_(effect.owner());Entity target=minecraft.f_91073_.m_6815_(effect.target());Vec3 to=target==null?effect.at():target.m_20318_(event.getPartialTick());Vec3 from=owner==null?effect.at():owner.m_20318_(event.getPartialTick()).m_82520_(0,1.6,0);draw(effect.kind(),from,to,camera,pose,consumer,age,alpha);} source.m_109912_(YakaTrailRenderType.LINE); }
    /**
     * shock and hysteria draw only three stacked rings, growing 0.4 per tick up to radius 7 or 12.
     * All other kinds get two counter-rotating rings 1.85 above the target. puppet and suggestion
     * add three 16-segment strands that sag along sin(π·progress) toward anchors above the target.
     * disarm adds four spokes sinking 0.018 per tick, and nightmare, vertigo and riot add five
     * short vertical dashes.
     */
    static void draw(String kind,Vec3 from,Vec3 to,Vec3 camera,PoseStack pose,VertexConsumer consumer,float age,float alpha){ if(kind.equals("shock")||kind.equals("hysteria")){for(int index=0;index<3;++index)ring(consumer,pose,to.m_82520_(0,.2+index*.3,0),Math.min(kind.equals("shock")?7:12,(age+index*2)*.4),camera,age*.035+index,alpha*.7F);return;} if(kind.equals("puppet")||kind.equals("suggestion"))for(int strand=0;strand<3;++strand){Vec3 anchor=to.m_82520_((strand-1)*.3,1.2+strand*.25,0),last=from;for(int index=1;index<=16;++index){double progress=index/16.,control=Math.sin(age*.06+strand)*.13;Vec3 next=from.m_165921_(anchor,progress).m_82520_(0,Math.sin(Math.PI*progress)*(.35+control),Math.sin(progress*12+age*.04+strand)*.05);line(consumer,pose,last,next,camera,alpha*.7F,.009);last=next;}} Vec3 center=to.m_82520_(0,1.85,0);ring(consumer,pose,center,.48,camera,age*.022,alpha);ring(consumer,pose,center.m_82520_(0,.11,0),.34,camera,-age*.028,alpha*.6F);if(kind.equals("disarm")){Vec3 held=to.m_82520_(0,1-age*.018,0);for(int index=0;index<4;++index){double angle=index*Math.PI/2+age*.07;line(consumer,pose,held.m_82520_(Math.sin(angle)*.15,0,Math.cos(angle)*.15),held.m_82520_(Math.sin(angle)*.4,-.2,Math.cos(angle)*.4),camera,alpha,.018);}} if(kind.equals("nightmare")||kind.equals("vertigo")||kind.equals("riot"))for(int index=0;index<5;++index){double angle=index*Math.PI*2/5+age*.04;Vec3 at=center.m_82520_(Math.sin(angle)*.65,Math.cos(angle*2)*.12,Math.cos(angle)*.65);line(consumer,pose,at,at.m_82520_(0,.18,0),camera,alpha*.6F,.015);} }
    // Dashed ring: two of every eight segments are skipped.
    static void ring(VertexConsumer consumer,PoseStack pose,Vec3 center,double radius,Vec3 camera,double angle,float alpha){for(int index=0;index<32;++index){if(index%8==0||index%8==1)continue;double first=index*Math.PI/16+angle,second=(index+1)*Math.PI/16+angle;line(consumer,pose,center.m_82520_(Math.sin(first)*radius,0,Math.cos(first)*radius),center.m_82520_(Math.sin(second)*radius,0,Math.cos(second)*radius),camera,alpha,.016);} }
    // Camera-facing quad drawn twice: a wide faint glow and a thin bright core.
    static void line(VertexConsumer consumer,PoseStack pose,Vec3 a,Vec3 b,Vec3 camera,float alpha,double width){ Vec3 forward=b.m_82546_(a),sight=camera.m_82546_(a);Vec3 side=forward.m_82537_(sight);if(side.m_82556_()<1E-8)side=new Vec3(1,0,0);else side=side.m_82541_(); for(int pass=0;pass<2;++pass){Vec3 extent=side.m_82490_(width*(pass==0?3:1));List<Vec3> corners=List.of(a.m_82549_(extent),a.m_82546_(extent),b.m_82546_(extent),b.m_82549_(extent));for(Vec3 corner:corners){Vec3 pos=corner.m_82546_(camera);consumer.m_252986_(pose.m_85850_().m_252922_(),(float)pos.f_82479_,(float)pos.f_82480_,(float)pos.f_82481_).m_85950_(pass==0?.55F:.92F,pass==0?.16F:.65F,1F,alpha*(pass==0?.16F:.85F)).m_5752_();}}}
}
