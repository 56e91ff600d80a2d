/*
 * Keeps client-side vision state and short-lived effect frames that arrive from the network, ages
 * them on client ticks, and draws them as glowing beams and rings after particles. state and
 * effect store incoming frames. The tick handler counts a local clock, drops expired effects and
 * stale player state, and refreshes phasing. render draws queued effects and per-player indicators
 * from the stored tags. Every entry point calls prepare first, so that all caches are wiped
 * whenever the client level object changes.
 */
package net.milator.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderBlockScreenEffectEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.VisionNetwork;
import net.milator.VisionPhase;
import net.milator.VisionService;
import net.threetag.palladium.entity.FlightHandler;
import net.threetag.palladium.entity.PalladiumPlayerExtension;

@Mod.EventBusSubscriber(modid="sbs",value=Dist.CLIENT)
public final class VisionClient{
	/**
	 * Pairs an effect frame with the local clock value at which it arrived, so its age can be
	 * computed each frame.
	 */
	record Fx(VisionNetwork.Fx frame,int born){}
	/**
	 * Records the clock at which each player's state last arrived, and is used to expire state
	 * that has gone silent.
	 */
	static final Map<UUID,Integer>RECEIVED=new HashMap<>();
	static final ArrayDeque<Fx>FX=new ArrayDeque<>();
	static Object world;static int clock;

	static void prepare(){
		ClientLevel level=Minecraft.m_91087_().f_91073_;
		// A new or null level means all per-world caches belong to a world that is gone, so they
		// and the clock start over.
		if(world!=level){
			VisionPhase.clearClient();VisionService.CLIENT.clear();RECEIVED.clear();FX.clear();
			world=level;clock=0;
		}
	}
	public static void state(VisionNetwork.State frame){
		prepare();
		CompoundTag data=frame.data();if(data==null)return;
		// The previous phase flag is read before the new tag replaces it, so that only the
		// off-to-on edge triggers levitation.
		boolean wasPhased=VisionService.CLIENT.getOrDefault(frame.owner(),new CompoundTag()).m_128471_("phase");
		VisionService.CLIENT.put(frame.owner(),data);RECEIVED.put(frame.owner(),clock);
		Minecraft minecraft=Minecraft.m_91087_();
		if(minecraft.f_91073_!=null&&minecraft.f_91073_.m_46003_(frame.owner())!=null){
			Player player=minecraft.f_91073_.m_46003_(frame.owner());
			// Starting to phase gives levitation unless a flight type is already set.
			if(!wasPhased&&data.m_128471_("phase")){
				FlightHandler handler=((PalladiumPlayerExtension)player).palladium$getFlightHandler();
				if(handler.getFlightType()==FlightHandler.FlightType.NONE)handler.setFlightType(FlightHandler.FlightType.LEVITATION);
			}
			VisionPhase.refresh(player);
		}
	}
	public static void effect(VisionNetwork.Fx frame){
		prepare();
		while(FX.size()>=128)FX.removeFirst();
		FX.addLast(new Fx(frame,clock));
	}
	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event){
		// Runs once per tick at the end phase, and does nothing while the game is paused, so
		// effect ages freeze with the game.
		if(event.phase!=TickEvent.Phase.END)return;
		prepare();Minecraft minecraft=Minecraft.m_91087_();
		if(minecraft.m_91104_())return;
		clock++;FX.removeIf(fx->clock-fx.born>=fx.frame.ticks());
		// Iterates over a copy of the keys because entries are removed during the loop. State not
		// refreshed for more than 45 ticks is dropped, and a player still in the level is
		// restored.
		for(UUID id:List.copyOf(RECEIVED.keySet()))if(clock-RECEIVED.get(id)>45){
			RECEIVED.remove(id);VisionService.CLIENT.remove(id);
			if(minecraft.f_91073_!=null&&minecraft.f_91073_.m_46003_(id)!=null)VisionPhase.restore(minecraft.f_91073_.m_46003_(id));
		}
		if(minecraft.f_91074_!=null)VisionPhase.refresh(minecraft.f_91074_);
	}

	static Vec3 forehead(Player player,float partialTick){
		// Starts 0.28 along the look direction from the eyes and 0.16 higher.
		return player.m_20299_(partialTick).m_82549_(player.m_20252_(partialTick).m_82490_(0.28)).m_82520_(0,0.16,0);
	}
	static void line(PoseStack pose,VertexConsumer buffer,Vec3 start,Vec3 end,Vec3 camera,double width,float alpha,int color){
		ScarletClient.line(pose,buffer,start,end,camera,width,alpha,color);
	}
	/**
	 * Draws 24 segments of 15 degrees each, rotating 0.025 radians per age unit. Each point
	 * wobbles vertically by 0.025, with three lobes per turn.
	 */
	static void ring(PoseStack pose,VertexConsumer buffer,Vec3 origin,Vec3 camera,double radius,float age,float alpha,int color){
		for(int i=0;i<24;i++){
			double angle=Math.PI*i/12+age*0.025;
			double next=angle+Math.PI/12;
			line(pose,buffer,origin.m_82520_(Math.cos(angle)*radius,Math.sin(angle*3+age*0.06)*0.025,Math.sin(angle)*radius),
				origin.m_82520_(Math.cos(next)*radius,Math.sin(next*3+age*0.06)*0.025,Math.sin(next)*radius),camera,0.012,alpha,color);
		}
	}
	public static void beam(PoseStack pose,VertexConsumer buffer,Vec3 start,Vec3 end,Vec3 camera,float age,float alpha,boolean heavy){
		Vec3 axis=end.m_82546_(start);double length=axis.m_82556_();
		// Skips beams whose squared length is near zero, since normalizing that axis would fail.
		if(length<1.0E-8)return;
		Vec3 side=axis.m_82541_().m_82537_(new Vec3(0,1,0));
		// A vertical axis gives a near-zero cross product with up, so the x axis stands in as the
		// side direction.
		if(side.m_82556_()<1.0E-6)side=new Vec3(1,0,0);
		side=side.m_82541_();Vec3 up=axis.m_82541_().m_82537_(side);
		// Three coaxial lines, from a wide faint glow to a thin bright core, build the beam body.
		line(pose,buffer,start,end,camera,heavy?0.17:0.075,alpha*0.14F,0xF2BA3E);
		line(pose,buffer,start,end,camera,heavy?0.055:0.023,alpha,0xFFD76D);
		line(pose,buffer,start,end,camera,heavy?0.014:0.009,alpha,0xFFF4C8);
		for(int strand=0;strand<2;strand++){
			Vec3 previous=start;int test=32;
			for(int i=1;i<=test;i++){
				double t=i/(double)test,phase=t*24-age*0.7+strand*Math.PI;
				// The helix radius follows sin(t*pi), so both strands meet the core at each end.
				// The strands sit half a turn apart.
				double curve=Math.sin(t*Math.PI)*(heavy?0.11:0.045);
				Vec3 point=start.m_165921_(end,t).m_82549_(side.m_82490_(Math.sin(phase)*curve)).m_82549_(up.m_82490_(Math.cos(phase)*curve));
				line(pose,buffer,previous,point,camera,0.008,alpha*0.65F,0xFFE9A3);previous=point;
			}
		}
	}
	public static void geometry(PoseStack pose,VertexConsumer buffer,VisionNetwork.Fx fx,Vec3 camera,float age){
		// Fades out over the last 8 ticks of an effect's life. For example, with ticks 20 and age
		// 16 the alpha is 0.5.
		float alpha=Math.max(0,Math.min(1,(fx.ticks()-age)/8));
		Vec3 from=fx.from(),to=fx.to();
		switch(fx.kind()){
			case 0->beam(pose,buffer,from,to,camera,age,alpha,true);
			// The rings expand over the effect's life, reaching 6.3 when the endpoints are more
			// than about 0.32 apart (squared distance over 0.1) and 1.4 otherwise. Kinds not
			// listed here draw nothing.
			case 2->{double reach=0.3+age/fx.ticks()*(fx.from().m_82557_(fx.to())>0.1?6:1.1);
				for(int i=0;i<3;i++)ring(pose,buffer,from.m_82520_(0,0.06+i*0.09,0),camera,reach-i*0.09,age,alpha*(1-i*0.2F),i==1?0xADBBD2:0xE4C876);}
			case 3->{for(int i=0;i<3;i++)ring(pose,buffer,from.m_165921_(to,(i+1)/4.0),camera,0.25+age*0.02,age*(i%2==0?1:-1),alpha,0xC9D5F1);}
			case 4->{beam(pose,buffer,from,to,camera,age,alpha*0.45F,false);ring(pose,buffer,to,camera,0.25+age*0.012,age,alpha,0xFFECC1);}
			case 5->{for(int i=0;i<4;i++)ring(pose,buffer,from.m_165921_(to,(i+1)/5.0),camera,0.35,age+i*3,alpha*0.35F,0xFFE3A3);}
			default->{}
		}
	}
	@SubscribeEvent
	public static void render(RenderLevelStageEvent event){
		if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;
		prepare();Minecraft minecraft=Minecraft.m_91087_();
		if(minecraft.f_91073_==null)return;
		Vec3 camera=event.getCamera().m_90583_();
		MultiBufferSource.BufferSource buffers=minecraft.m_91269_().m_110104_();
		VertexConsumer buffer=buffers.m_6299_(YakaTrailRenderType.LINE);PoseStack pose=event.getPoseStack();
		float partial=event.getPartialTick();
		// Only effects whose origin lies within 96 blocks of the camera are drawn, and their age
		// includes the partial tick for smooth motion.
		for(Fx fx:FX)if(fx.frame.from().m_82557_(camera)<96*96)geometry(pose,buffer,fx.frame,camera,clock-fx.born+partial);
		for(AbstractClientPlayer player:minecraft.f_91073_.m_6907_()){
			CompoundTag data=VisionService.CLIENT.get(player.m_20148_());
			// Skips players with no active state and players who are dead, invisible or
			// spectating. It also skips anyone more than 64 blocks from the camera (4096 is 64
			// squared).
			if(data==null||!data.m_128471_("active")||!player.m_6084_()||player.m_20145_()||player.m_5833_()||player.m_20238_(camera)>4096)continue;
			float age=player.f_19797_+partial;Vec3 feet=player.m_20318_(partial);
			if(data.m_128471_("beam")&&!data.m_128471_("phase")){
				Vec3 eye=player.m_20299_(partial);
				// Casts up to 40 blocks against block colliders, ignoring fluids, so the beam
				// stops at the first solid block.
				HitResult found=minecraft.f_91073_.m_45547_(new ClipContext(eye,eye.m_82549_(player.m_20252_(partial).m_82490_(40)),
					ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,player));
				beam(pose,buffer,forehead(player,partial),found.m_82450_(),camera,age,0.8F,false);
			}
			if(data.m_128451_("charge_left")>0){
				Vec3 center=forehead(player,partial),look=player.m_20252_(partial),side=look.m_82537_(new Vec3(0,1,0));
				if(side.m_82556_()<1.0E-6)side=new Vec3(1,0,0);side=side.m_82541_();Vec3 up=look.m_82537_(side);
				// The ring tightens as the charge grows. A charge of 35 or more gives 0.07, and a
				// charge of 10 gives 0.07+25*0.002 = 0.12.
				double reach=0.07+(35-Math.min(35,data.m_128451_("charge_left")))*0.002;
				for(int i=0;i<16;i++){
					double a1=Math.PI*i/8+age*0.15,a2=a1+Math.PI/8;
					line(pose,buffer,center.m_82549_(side.m_82490_(Math.cos(a1)*reach)).m_82549_(up.m_82490_(Math.sin(a1)*reach)),
						center.m_82549_(side.m_82490_(Math.cos(a2)*reach)).m_82549_(up.m_82490_(Math.sin(a2)*reach)),camera,0.013,0.75F,0xFFE29A);
				}
			}
			if(data.m_128471_("phase"))for(int i=0;i<3;i++)ring(pose,buffer,feet.m_82520_(0,0.15+i*0.65,0),camera,0.37,age+i*10,0.2F,0xC8DCF0);
			if(data.m_128471_("recalibrating"))ring(pose,buffer,feet.m_82520_(0,0.08,0),camera,0.48,age,0.25F,0xFFE7AB);
		}
		// Flushes the line batch here so the geometry is drawn during this stage.
		buffers.m_109912_(YakaTrailRenderType.LINE);
	}
	@SubscribeEvent
	public static void blockOverlay(RenderBlockScreenEffectEvent event){
		// Hides the in-block screen overlay while the player is phased.
		if(VisionService.phased(event.getPlayer()))event.setCanceled(true);
	}
}
