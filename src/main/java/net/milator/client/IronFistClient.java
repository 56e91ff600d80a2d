/*
 * Keeps client-side Iron Fist visuals, driven by timed network effects, and draws them. effect()
 * files each incoming effect either into FISTS (per-owner "state" entries, removed when strength
 * is 0) or into the capped EFFECTS list, stamped with the level's game time. tick() drops entries
 * older than their tick length and clears both stores when the level object changes. pose(),
 * FistLayer and arm() read strength() to raise a player's arms and wrap each hand in a glowing box
 * with spiral ribbons, while world() draws step trails and bursts after particles. smoke() checks
 * ten icon textures and sets a flag so the next tick renders an offscreen preview image.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.Dampening;
import net.milator.IronFistNetwork;
import net.milator.IronFistService;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class IronFistClient {
    /**
     * Pairs an effect with the level game time it arrived at; its age is later measured against
     * effect.ticks().
     */
    record Timed(IronFistNetwork.Effect effect, long start){}
    /**
     * Latest "state" effect per owner id; a player with no entry has strength 0.
     */
    static final Map<Integer, Timed> FISTS=new HashMap<>();
    /**
     * One-shot visual effects in arrival order, drawn by world().
     */
    static final List<Timed> EFFECTS=new ArrayList<>();
    /**
     * world remembers which level the stores belong to and is compared by identity only; preview
     * asks the next client tick to render the preview image.
     */
    static Object world; static boolean preview;
    /**
     * Buffer source used by world() alone and flushed at the end of each of its passes.
     */
    static final MultiBufferSource.BufferSource BUFFERS=MultiBufferSource.m_109898_(new BufferBuilder(32768));

    public static void effect(IronFistNetwork.Effect effect){
        // Effects that arrive while no level is loaded are dropped.
        var level=Minecraft.m_91087_().f_91073_; if(level==null)return;
        // A different level object means the stored owner ids belong to the old level, so both
        // stores are reset before the new entry is added.
        if(world!=level){FISTS.clear();EFFECTS.clear();world=level;}
        var timed=new Timed(effect,level.m_46467_());
        if(effect.kind().equals("state")){
            // Strength 0 turns the owner's fists off; any other strength replaces the previous
            // state and restarts its timer.
            if(effect.strength()==0)FISTS.remove(effect.owner());else FISTS.put(effect.owner(),timed);
        }else{
            // Evicting the oldest entry at 128 keeps the list at no more than 128 effects.
            if(EFFECTS.size()>=128)EFFECTS.remove(0);
            EFFECTS.add(timed);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){
        if(e.phase!=TickEvent.Phase.END)return;
        // Also catches a level change or unload when no effect arrives, including the level
        // becoming null.
        var mc=Minecraft.m_91087_(); if(world!=mc.f_91073_){world=mc.f_91073_;FISTS.clear();EFFECTS.clear();}
        if(mc.f_91073_!=null){long now=mc.f_91073_.m_46467_();
            // An entry expires once its age exceeds ticks: started at 100 with ticks 40, it is
            // kept through time 140 and removed at 141.
            FISTS.values().removeIf(x->now-x.start>x.effect.ticks());
            EFFECTS.removeIf(x->now-x.start>x.effect.ticks());}
        // preview is cleared before drawing, so the image is attempted once even if drawPreview
        // throws.
        if(preview&&mc.m_91265_()==null&&GameRenderer.m_172811_()!=null){preview=false;drawPreview();mc.m_91395_();}
    }

    static int strength(AbstractClientPlayer p){
        // Returns the stored strength only when an entry exists, the player passes the checks on
        // its own state and main-hand item, and Dampening does not block IronFistService.POWER;
        // otherwise 0, which every renderer here treats as off.
        var timed=FISTS.get(p.m_19879_());
        return timed!=null&&p.m_6084_()&&p.m_21205_().m_41619_()&&!Dampening.blocked(p,IronFistService.POWER)
                ?timed.effect.strength():0;
    }

    public static void pose(HumanoidModel<?> model, LivingEntity entity){
        // Leaves the model untouched when the fists are off, when f_102608_ is above .01, or while
        // any of three player states holds, so those animations take precedence.
        if(!(entity instanceof AbstractClientPlayer p)||strength(p)==0||model.f_102608_>.01F||p.m_6069_()||p.m_21255_()||p.m_6117_())return;
        // Strength 2 raises both arms further (-1.05 rad) than any other non-zero strength (-.65).
        float angle=strength(p)==2?-1.05F:-.65F;
        model.f_102811_.f_104203_=angle;model.f_102812_.f_104203_=angle;
        // Mirrored yaw of ±.18 rad angles the two arms toward each other.
        model.f_102811_.f_104204_=-.18F;model.f_102812_.f_104204_=.18F;
    }

    public static void layers(EntityRenderersEvent.AddLayers event){
        // Adds a FistLayer to every skin renderer the event returns, skipping null ones.
        for(String skin:event.getSkins()){PlayerRenderer renderer=event.getSkin(skin);if(renderer!=null)renderer.m_115326_(new FistLayer(renderer));}
    }

    /**
     * Draws the glow on both arms of the player model, right arm part first.
     */
    static final class FistLayer extends RenderLayer<AbstractClientPlayer,net.minecraft.client.model.PlayerModel<AbstractClientPlayer>>{
        FistLayer(PlayerRenderer parent){super(parent);}
        @Override public void m_6494_(PoseStack pose,MultiBufferSource buffer,int light,AbstractClientPlayer p,float a,float b,float partial,float age,float yaw,float pitch){
            // Returns early on the same conditions arm() checks itself.
            if(p.m_20145_()||strength(p)==0)return;arm(p,false,m_117386_().f_102811_,pose,buffer,partial);arm(p,true,m_117386_().f_102812_,pose,buffer,partial);
        }
    }

    /**
     * Draws one fist in the given arm part's space; the caller supplies the side and the part.
     */
    public static void arm(AbstractClientPlayer p,boolean left,ModelPart part,PoseStack pose,MultiBufferSource buffer,float partial){
        int level=strength(p);if(level==0||p.m_20145_())return;
        // Applying the part's transform after the push makes the fist follow the arm's rotation.
        pose.m_85836_();part.m_104299_(pose);
        boolean slim=p.m_108564_().equals("slim");
        // Moves to the hand end: .52 along the arm's y axis and 1/16 sideways for wide arms or
        // 1/32 for slim ones, mirrored for the left arm.
        pose.m_85837_(left?slim?.03125:.0625:slim?-.03125:-.0625,.52,0);
        // Ticks plus partial tick make the pulse and spin move smoothly between ticks; the pop
        // restores the caller's pose.
        fist(pose,buffer.m_6299_(Glow.TYPE),p.f_19797_+partial,level,slim);pose.m_85849_();
    }

    static void vertex(PoseStack pose,VertexConsumer c,Vec3 p,float r,float g,float b,float a){
        // Emits one position-colour vertex through the current pose matrix; four calls in a row
        // form one quad in Glow's QUADS mode.
        c.m_252986_(pose.m_85850_().m_252922_(),(float)p.f_82479_,(float)p.f_82480_,(float)p.f_82481_).m_85950_(r,g,b,a).m_5752_();
    }

    /**
     * Draws segment a→b as three camera-facing quads, widest and faintest first, so the bright
     * core lands on top of its halo.
     */
    static void ribbon(PoseStack pose,VertexConsumer c,Vec3 camera,Vec3 a,Vec3 b,double width,float alpha,boolean healing){
        // side is perpendicular to both the segment and the direction to the camera, so the strip
        // faces the viewer.
        Vec3 side=b.m_82546_(a).m_82537_(camera.m_82546_(a)).m_82541_();
        // When the segment points at the camera the cross product is near zero; a fixed up vector
        // avoids a zero-width quad.
        if(side.m_82556_()<.001)side=new Vec3(0,1,0);
        for(int layer=2;layer>=0;layer--){
            // Layer 2 spans 4×width at 5.5% alpha, layer 1 2×width at 18%, layer 0 1×width at 85%;
            // width .006 gives half-widths .024, .012 and .006.
            Vec3 offset=side.m_82490_(width*(layer==2?4:layer==1?2:1));float layerAlpha=alpha*(layer==2?.055F:layer==1?.18F:.85F);
            Vec3[] points={a.m_82549_(offset),b.m_82549_(offset),b.m_82546_(offset),a.m_82546_(offset)};
            // Healing ribbons are green; others keep full red with more green and blue in the core
            // than in the halo.
            for(Vec3 point:points)vertex(pose,c,point,healing?.3F:1,healing?1:layer==0?.9F:.55F,healing?.55F:layer==0?.3F:.03F,layerAlpha);
        }
    }

    /**
     * Draws a translucent box around the hand plus ribbons spiralling down from its top.
     */
    static void fist(PoseStack pose,VertexConsumer c,float time,int level,boolean slim){
        // Slim arms get a narrower box (.108 against .14 half-width); pulse swings between .7 and
        // 1.0.
        double x=slim?.108:.14,y=.14,z=.14;float pulse=.85F+.15F*(float)Math.sin(time*.18);
        Vec3[] p={new Vec3(-x,-y,-z),new Vec3(x,-y,-z),new Vec3(x,y,-z),new Vec3(-x,y,-z),
            new Vec3(-x,-y,z),new Vec3(x,-y,z),new Vec3(x,y,z),new Vec3(-x,y,z)};
        // Each row lists one face's four corner indices in p, giving six quads.
        int[][] faces={{0,1,2,3},{5,4,7,6},{4,0,3,7},{1,5,6,2},{3,2,6,7},{4,5,1,0}};
        for(var face:faces)for(int i:face)vertex(pose,c,p[i],1,.66F,.07F,(level==2?.4F:.25F)*pulse);
        // A fixed point at z -3 stands in for the viewer so ribbons orient in model space.
        Vec3 camera=new Vec3(0,0,-3);
        // Strength 2 draws 7 ribbons, others 4, each start offset by 2.399 rad.
        for(int ribbonIndex=0;ribbonIndex<(level==2?7:4);ribbonIndex++){Vec3 previous=null;
            for(int step=0;step<=28;step++){double t=step/28.0,angle=time*.11+ribbonIndex*2.399+t*4.2;
                // Each ribbon descends from y .16 to -.30 over 28 steps, turning 4.2 rad while its
                // radius grows by .025.
                Vec3 point=new Vec3(Math.cos(angle)*(x+.025+t*.025),.16-t*.46,Math.sin(angle)*(z+.02+t*.025));
                // Alpha sin(t·π) is zero at both ends and strongest mid-ribbon; the first step
                // only seeds previous.
                if(previous!=null)ribbon(pose,c,camera,previous,point,.006,(float)(Math.sin(t*Math.PI)*pulse),false);previous=point;}}
    }

    @SubscribeEvent public static void world(RenderLevelStageEvent event){
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES)return;
        var mc=Minecraft.m_91087_();if(mc.f_91073_==null||EFFECTS.isEmpty())return;PoseStack pose=event.getPoseStack();
        // Translating by minus the camera position lets effects use world coordinates directly.
        Vec3 camera=event.getCamera().m_90583_();pose.m_85836_();pose.m_85837_(-camera.f_82479_,-camera.f_82480_,-camera.f_82481_);
        VertexConsumer c=BUFFERS.m_6299_(Glow.TYPE);
        // Skips effects whose owner is not loaded or lies more than 96 blocks from the camera
        // (squared distance 9216).
        for(var timed:EFFECTS){var effect=timed.effect;Entity owner=mc.f_91073_.m_6815_(effect.owner());if(owner==null||owner.m_20238_(camera)>96*96)continue;
            // age includes the partial tick and progress clamps at 1: age 15 of 30 ticks gives
            // progress .5 and remaining .5.
            float age=mc.f_91073_.m_46467_()-timed.start+event.getPartialTick(),progress=Math.min(1,age/effect.ticks()),remaining=1-progress;Vec3 center=effect.position();
            // A "step" effect draws three arcs from the recorded position to the owner's
            // interpolated position raised .9.
            if(effect.kind().equals("step")){Vec3 target=owner.m_20318_(event.getPartialTick()).m_82520_(0,.9,0);
                for(int ribbonIndex=0;ribbonIndex<3;ribbonIndex++){Vec3 previous=center.m_82520_(0,.7+ribbonIndex*.2,0);
                    // Arcs start .7, .9 or 1.1 above center, move linearly toward target and bulge
                    // up to .16 at their midpoint.
                    for(int step=1;step<=24;step++){double t=step/24.0;Vec3 point=center.m_82520_(0,.7+ribbonIndex*.2,0).m_165921_(target,t).m_82520_(0,Math.sin(t*Math.PI)*.16,0);
                        ribbon(pose,c,camera,previous,point,.026,remaining*(float)Math.sin(t*Math.PI),false);previous=point;}}
            }else burst(pose,c,camera,center,age,progress,effect.kind(),effect.strength());
        }
        // Ending the batch draws this pass's quads now.
        BUFFERS.m_109911_();pose.m_85849_();
    }

    /**
     * Draws every kind other than "step" as rings, plus rays except for heal, plus a spiral for
     * dragon_hit.
     */
    static void burst(PoseStack pose,VertexConsumer c,Vec3 camera,Vec3 center,float age,float progress,String kind,int level){
        boolean dragon=kind.equals("dragon_hit"),healing=kind.equals("heal"),charge=kind.equals("charge");float fade=1-progress;
        // charge rings shrink from .9 to 0, heal stays at .65, others grow along a quarter sine to
        // 3 for dragon_hit, 2 for palm and 1 otherwise; progress .5 with radius 1 gives sin(π/4) ≈
        // .71.
        double radius=charge?(1-progress)*.9:healing?.65:Math.sin(progress*Math.PI*.5)*(dragon?3:kind.equals("palm")?2:1);
        for(int ribbonIndex=0;ribbonIndex<(dragon?3:2);ribbonIndex++){Vec3 previous=null;
            // 64 steps of π/32 close a full circle; the ribbonIndex phase in z tilts each ring
            // differently.
            for(int step=0;step<=64;step++){double angle=step*Math.PI/32;Vec3 point=center.m_82520_(Math.cos(angle)*radius,Math.sin(angle)*(healing?.15:radius),Math.sin(angle+ribbonIndex)*radius*.25);
                // Healing replaces the point with flat rings at heights -.35 and +.35 that bob by
                // up to .12.
                if(healing)point=center.m_82520_(Math.cos(angle)*radius,(ribbonIndex-.5)*.7+Math.sin(age*.12)*.12,Math.sin(angle)*radius);
                if(previous!=null)ribbon(pose,c,camera,previous,point,dragon?.026:.015,fade,healing);previous=point;}}
        if(healing)return;
        // 8 rays (14 for dragon_hit) spaced 2.399 rad apart, each from .65×radius out to between
        // .88× and 1.32× radius.
        for(int loop=0;loop<(dragon?14:8);loop++){double angle=loop*2.399;Vec3 direction=new Vec3(Math.cos(angle),Math.sin(angle),Math.sin(angle*3)*.4).m_82541_();
            ribbon(pose,c,camera,center.m_82549_(direction.m_82490_(radius*.65)),center.m_82549_(direction.m_82490_(radius*(1.1+ .22*Math.sin(loop)))),.012,fade,false);}
        // dragon_hit adds a spiral of 1.5 turns reaching 2 along z, narrowing from full radius to
        // 0 and from width .075 to .015.
        if(dragon){Vec3 previous=null;for(int step=0;step<=80;step++){double t=step/80.0,angle=t*Math.PI*3+age*.05;
            Vec3 point=center.m_82520_(Math.cos(angle)*(1-t)*radius,Math.sin(angle)*(1-t)*radius,t*2);if(previous!=null)ribbon(pose,c,camera,previous,point,.06*(1-t)+.015,fade,false);previous=point;}}
    }

    /**
     * Subclassing RenderType gives access to its protected state constants, used to build TYPE.
     */
    static final class Glow extends RenderType{
        Glow(){super("sbs_chi",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,()->{},()->{});}
        /**
         * Position-colour quads; every glow draw in this class goes through TYPE.
         */
        static final RenderType TYPE=m_173215_("sbs_chi",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,CompositeState.m_110628_()
            .m_173292_(f_173104_).m_110685_(f_110135_).m_110661_(f_110110_).m_110663_(f_110113_).m_110687_(f_110115_).m_110675_(f_110123_).m_110691_(false));
    }

    /**
     * Throws IllegalStateException naming the first of the ten icons that fails to resolve; only
     * when all resolve is the preview scheduled.
     */
    public static void smoke(){var mc=Minecraft.m_91087_();for(String name:List.of("fists","step","palm","mend","dragon","reservoir1","reservoir2","flow","restoration","immortal"))
        if(mc.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/iron_fist/"+name+".png")).isEmpty())throw new IllegalStateException("Missing Iron Fist icon: "+name);preview=true;}

    static void drawPreview(){var mc=Minecraft.m_91087_();
        // Offscreen 1000×600 target with depth, cleared to a near-black colour.
        TextureTarget target=new TextureTarget(1000,600,true,Minecraft.f_91002_);target.m_83931_(.015F,.023F,.025F,1);target.m_83954_(Minecraft.f_91002_);
        // Saves projection, vertex sorting and model-view state so the finally block can restore
        // them.
        target.m_83947_(true);org.joml.Matrix4f oldProjection=new org.joml.Matrix4f(RenderSystem.getProjectionMatrix());VertexSorting oldSorting=RenderSystem.getVertexSorting();PoseStack stack=RenderSystem.getModelViewStack();stack.m_85836_();stack.m_166856_();RenderSystem.applyModelViewMatrix();
        // Orthographic pixel space with y growing downward, matching the 1000×600 image.
        try{RenderSystem.setProjectionMatrix(new org.joml.Matrix4f().setOrtho(0,1000,600,0,-2000,2000),VertexSorting.f_276633_);
            var buffer=mc.m_91269_().m_110104_();
            // Wide arm at x 90 and slim arm at x 280, scaled 240× and turned 30°.
            for(int slim=0;slim<2;slim++){PoseStack p=new PoseStack();p.m_252880_(90+slim*190,100,0);p.m_85841_(240,240,240);p.m_252781_(Axis.f_252436_.m_252977_(30));
                var model=new net.minecraft.client.model.PlayerModel<>(mc.m_167973_().m_171103_(slim==1?net.minecraft.client.model.geom.ModelLayers.f_171166_:net.minecraft.client.model.geom.ModelLayers.f_171162_),slim==1);
                // Zeroes the arm's offset and sets a small roll so it sits at the pose origin.
                model.f_102811_.f_104200_=0;model.f_102811_.f_104201_=0;model.f_102811_.f_104202_=0;model.f_102811_.f_104205_=-.15F;
                model.f_102811_.m_104301_(p,buffer.m_6299_(RenderType.m_110452_(new net.minecraft.resources.ResourceLocation("minecraft",slim==1?"textures/entity/player/slim/alex.png":"textures/entity/player/wide/steve.png"))),15728880,net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
                // Same offset arm() uses for a right arm, at fixed time 24 and strength 2; each
                // batch ends before the next draw.
                model.f_102811_.m_104299_(p);p.m_85837_(slim==1?-.03125:-.0625,.52,0);fist(p,buffer.m_6299_(Glow.TYPE),24,2,slim==1);buffer.m_109911_();}
            PoseStack dragon=new PoseStack();dragon.m_252880_(650,210,0);dragon.m_85841_(60,60,60);burst(dragon,buffer.m_6299_(Glow.TYPE),new Vec3(0,0,8),Vec3.f_82478_,8,.4F,"dragon_hit",3);buffer.m_109911_();
            PoseStack mend=new PoseStack();mend.m_252880_(500,460,0);mend.m_85841_(95,95,95);burst(mend,buffer.m_6299_(Glow.TYPE),new Vec3(0,0,8),Vec3.f_82478_,10,.3F,"heal",1);buffer.m_109911_();
            // Reads the target's colour texture into the image and writes iron-fist-preview.png to
            // the working directory.
            try(NativeImage image=new NativeImage(1000,600,false)){RenderSystem.bindTexture(target.m_83975_());image.m_85045_(0,false);image.m_85122_();image.m_85066_(Path.of("iron-fist-preview.png"));}
            System.out.println("SKIPZ_IRON_FIST_GPU_PASS: chi fist, dragon impact and healing geometry rendered; ten skill icons resolved");
        }catch(java.io.IOException ex){throw new IllegalStateException(ex);}finally{stack.m_85849_();RenderSystem.applyModelViewMatrix();RenderSystem.setProjectionMatrix(oldProjection,oldSorting);target.m_83930_();mc.m_91385_().m_83947_(true);}
    }
}
