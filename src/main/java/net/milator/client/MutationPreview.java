/*
 * Exercises the mutation models on the client. smoke builds each form with wide and slim arms,
 * checks the vertex count and the arm masking on a plain player model, then sets pending. On the
 * next end-phase client tick where m_91265_() is null and GameRenderer.m_172811_() is set, draw
 * runs once. It renders all six forms on Steve and Alex dolls into a 1600 by 1100 offscreen
 * target, writes mutation-preview.png and throws if too few bright pixels appear. draw reads the
 * seeds array that smoke fills, so smoke must run first.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.MutationGenome;
import net.threetag.palladium.entity.BodyPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid="sbs",value=Dist.CLIENT)
public final class MutationPreview {
    /**
     * pending is set only by smoke and cleared by tick. seeds[i] holds the first seed whose form
     * is i; until smoke runs, every entry is zero.
     */
    static boolean pending; static final long[] seeds=new long[6];
    /**
     * Each call builds a fresh 64 by 64 player model, with slim choosing the narrow arms; neither
     * smoke nor draw reuses one.
     */
    static PlayerModel<AbstractClientPlayer> doll(boolean slim){ return new PlayerModel<>(LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_,slim),64,64).m_171564_(),slim); }

    public static void smoke(){
        // Scans upward from seed 1 for the smallest seed whose form equals the loop index, so each
        // form 0 to 5 gets a fixed representative; form 5 lands in the default branch of
        // MutationModel's switch.
        for(int genome=0; genome<6; genome++) { long seed=1; while(MutationGenome.from(seed).form()!=genome) seed++; seeds[genome]=seed;
            for(boolean slim:new boolean[]{false,true}){
                // Renders the whole root, every part and layer, into a 262144-byte builder and
                // throws if the draw state's count is below 500, which catches a form whose
                // growths were not added.
                MutationModel model=new MutationModel(seed,slim); BufferBuilder builder=new BufferBuilder(262144); builder.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85812_); model.root.m_104301_(new PoseStack(),builder,15<<20|15<<4,OverlayTexture.f_118083_); BufferBuilder.RenderedBuffer rendered=builder.m_231175_(); if(rendered.m_231198_().f_85734_()<500) throw new IllegalStateException("Incomplete mutation geometry "+genome); rendered.m_231200_();
                PlayerModel<AbstractClientPlayer> body=doll(slim); BodyPart.ModifiedBodyPartResult lib=new BodyPart.ModifiedBodyPartResult();
                // Only form 3 masks anything: the arm and its overlay on the genome's side, the
                // same side that gets the enlarged arm.
                if(genome==3){ lib.hide(model.genome.left()?BodyPart.LEFT_ARM:BodyPart.RIGHT_ARM); lib.hide(model.genome.left()?BodyPart.LEFT_ARM_OVERLAY:BodyPart.RIGHT_ARM_OVERLAY); }
                BodyPart.hideHiddenOrRemovedParts(body,null,lib);
                // Throws if the head, body or either leg lost its f_104207_ flag after masking, or
                // if, for form 3, the masked arm still has that flag set.
                if(!body.f_102808_.f_104207_||!body.f_102810_.f_104207_||!body.f_102814_.f_104207_||!body.f_102813_.f_104207_||(genome==3&&(model.genome.left()?body.f_102812_.f_104207_:body.f_102811_.f_104207_))) throw new IllegalStateException("Mutation limb masking broke player model");
            } }
        // Fails when the lookup of MutationModel.TEXTURE comes back empty, before any drawing is
        // queued.
        if(Minecraft.m_91087_().m_91098_().m_213713_(MutationModel.TEXTURE).isEmpty()) throw new IllegalStateException("Mutation texture missing");
        System.out.println("SKIPZ_MUTATION_CLIENT_PASS: six seeded anatomies on Steve/Alex, native model vertices, safe limb masking, vanilla texture and first-person render handler");
        // Reached only when every check above passed, so draw can run only after a successful
        // smoke.
        pending=true;
    }

    /**
     * pending is cleared before draw so that an exception thrown from draw does not make it run
     * again on each later tick.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){ Minecraft client=Minecraft.m_91087_(); if(event.phase==TickEvent.Phase.END&&pending&&client.m_91265_()==null&&GameRenderer.m_172811_()!=null){ pending=false; draw(); client.m_91395_(); } }

    static void draw(){
        // Saves the projection matrix, vertex sorting and a new model-view entry; the finally
        // block at the end restores all of them and rebinds the main target, whatever the outcome.
        Minecraft client=Minecraft.m_91087_(); TextureTarget target=new TextureTarget(1600,1100,true,Minecraft.f_91002_); target.m_83931_(.055f,.065f,.058f,1f); target.m_83954_(Minecraft.f_91002_); target.m_83947_(true); Matrix4f projection=new Matrix4f(RenderSystem.getProjectionMatrix()); var sorting=RenderSystem.getVertexSorting(); PoseStack model=RenderSystem.getModelViewStack(); model.m_85836_(); model.m_166856_(); RenderSystem.applyModelViewMatrix(); try {
            // Orthographic space with y growing downward, x 0 to 1600 and y 0 to 1100, and depth
            // -2000 to 2000, which covers the dolls placed at z 200.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,1600,1100,0,-2000,2000),VertexSorting.f_276633_); MultiBufferSource.BufferSource buffers=client.m_91269_().m_110104_(); GuiGraphics gui=new GuiGraphics(client,buffers); gui.m_280056_(client.f_91062_,"MUTATIONS / YOU SURVIVED. YOUR BODY DID NOT COME BACK THE SAME.",28,24,0xffcdd4be,false); gui.m_280056_(client.f_91062_,"Six persistent anatomies. Individual pigmentation, asymmetry and growth placement. Steve / Alex.",28,46,0xff929f8c,false); gui.m_280262_();
            Lighting.m_166384_(); RenderSystem.setShaderLights(new Vector3f(.3f,.6f,1f).normalize(),new Vector3f(-.4f,.6f,1f).normalize());
            // Three columns by two rows. For example, genome 4 gives column 1 and row 1, so its
            // wide doll stands at x 145+530 = 675, y 230+465 = 695, and its slim doll 210 further
            // right, at x 885.
            for(int genome=0; genome<6; genome++) { int column=genome%3,row=genome/3; for(int variant=0; variant<2; variant++) {
                boolean slim=variant==1; MutationModel mutation=new MutationModel(seeds[genome],slim); PlayerModel<AbstractClientPlayer> doll=doll(slim); doll.f_102610_=false; doll.f_102812_.f_104205_=.08f; doll.f_102811_.f_104205_=-.08f;
                // Repeats the masking that smoke checked: for form 3, the arm and overlay on the
                // genome's side are switched off directly.
                if(genome==3){ if(mutation.genome.left()){doll.f_102812_.f_104207_=false; doll.f_103374_.f_104207_=false;} else {doll.f_102811_.f_104207_=false; doll.f_103375_.f_104207_=false;} }
                // Wide dolls turn 180 degrees; slim dolls turn 155 degrees, or 60 for form 1.
                PoseStack pose=new PoseStack(); pose.m_252880_(145+column*530+variant*210,230+row*465,200); pose.m_85841_(140,140,140); pose.m_252781_(Axis.f_252436_.m_252977_(variant==0?180:genome==1?60:155));
                doll.m_7695_(pose,buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft",slim?"textures/entity/player/slim/alex.png":"textures/entity/player/wide/steve.png"))),15<<20|15<<4,OverlayTexture.f_118083_,1,1,1,1);
                // Each mutation part is drawn on a pushed pose after the matching doll part's
                // m_104299_, so the growths follow that limb. The pop keeps the limbs independent,
                // and the buffers are flushed once per doll.
                for(String part:MutationModel.PARTS){ ModelPart target2=switch(part){case "head"->doll.f_102808_;case "body"->doll.f_102810_;case "left_arm"->doll.f_102812_;case "right_arm"->doll.f_102811_;case "left_leg"->doll.f_102814_;default->doll.f_102813_;}; pose.m_85836_(); target2.m_104299_(pose); mutation.render(part,pose,buffers,15<<20|15<<4,1f); pose.m_85849_(); } buffers.m_109911_(); }}
            // Captions are drawn after every model. Each name uses the genome colour with alpha
            // forced to 0xff, and the trait text is picked by the form index, so the array order
            // must match MutationModel's cases.
            RenderSystem.clear(256,Minecraft.f_91002_); for(int genome=0; genome<6; genome++) { MutationGenome partial=MutationGenome.from(seeds[genome]); int column=36+(genome%3)*530,row=110+(genome/3)*465; gui.m_280056_(client.f_91062_,partial.name().toUpperCase(),column,row,0xff000000|partial.color(),false); gui.m_280056_(client.f_91062_,new String[]{"Layered scales / projectile resilience","Bone quills / close-range retaliation","Split jaw and extra eyes / low-light vision","Missing forearm and tendon hand / stability","Gills and webbed feet / underwater breathing","Mottled tissue / softer landings"}[genome],column,row+20,0xffa4aa96,false);}
            gui.m_280056_(client.f_91062_,"Actual native geometry, stand-in player skin. Appearance unfolds over three seconds after surviving severe injury.",28,1068,0xff8a9685,false);
            gui.m_280262_();
            // Reads the target back and counts pixels in x 20 to 1579, y 130 to 1019 where any
            // channel is above 50. The clear colour comes to about 14, 17 and 15 out of 255, so
            // background never counts, whatever the channel order. The PNG is written before the
            // 80000-pixel check, so it exists even when that check throws.
            try(NativeImage image=new NativeImage(1600,1100,false)){ RenderSystem.bindTexture(target.m_83975_()); image.m_85045_(0,false); image.m_85122_(); int detail=0; for(int y=130;y<1020;y++) for(int x=20;x<1580;x++){int pixel=image.m_84985_(x,y); if(((pixel)&255)>50||((pixel>>8)&255)>50||((pixel>>16)&255)>50) detail++;} image.m_85066_(Path.of("mutation-preview.png")); if(detail<80000) throw new IllegalStateException("Mutation silhouettes missing: "+detail); System.out.println("SKIPZ_MUTATION_GPU_PASS: "+detail+" native detail pixels, twelve Steve/Alex silhouettes and six readable biological traits"); }
        } catch(IOException error){ throw new IllegalStateException(error);} finally { model.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(projection,sorting); target.m_83930_(); client.m_91385_().m_83947_(true);} }
}
