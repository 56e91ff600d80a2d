/*
 * Runs a one-shot client check and then renders a preview of the Vision ability set. smoke loads
 * twelve icons and requires each to be 16 by 16, then builds geometry for five effect types and
 * requires every vertex position to be finite. After that it prints a pass marker and sets
 * pending. The tick handler waits for a tick end where m_91265_ is null and GameRenderer.m_172811_
 * is non-null, and then calls draw once. draw paints text, player models, icons and effects into
 * an offscreen 1440 by 1020 target, saves it as vision-preview.png and restores the render state
 * it changed.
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.VisionNetwork;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class VisionPreview {
    /**
     * Only smoke sets this, and tick clears it before draw runs, so each smoke call gives at most
     * one preview and a failing draw is not retried.
     */
    static boolean pending;

    /**
     * An icon whose dimensions are not 16 by 16 stops the check, and an IOException is rethrown
     * wrapped in IllegalStateException.
     */
    public static void smoke(){ Minecraft m=Minecraft.m_91087_(); for(String id:new String[]{"synthezoid","flight","phase","beam","dense","breach","shockwave","restore","convergence","recalibrate","mastery","dismiss"}) try(InputStream in=m.m_91098_().m_215595_(new ResourceLocation("sbs","textures/icon/vision/"+id+".png")); NativeImage image=NativeImage.m_85058_(in)){ if(image.m_84982_()!=16||image.m_85084_()!=16) throw new IllegalStateException("Vision icon size"); }catch(IOException e){throw new IllegalStateException(e);}
        // Type 0 ends six units along x and the others end one unit up. Each vertex is read with a
        // 16-byte stride, and its first three floats are taken as x, y and z, so vertex 2's y is
        // at byte 2*16+1*4=36. An empty buffer or any NaN or infinite coordinate fails the check.
        for(int type:new int[]{0,2,3,4,5}){ var b=new BufferBuilder(65536); b.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_); VisionClient.geometry(new PoseStack(),b,new VisionNetwork.Fx(UUID.randomUUID(),type,Vec3.f_82478_,new Vec3(type==0?6:0,1,0),30),new Vec3(0,0,8),10); var out=b.m_231175_(); if(out.m_231198_().f_85734_()==0) throw new IllegalStateException("Missing Vision effect"); ByteBuffer v=out.m_231196_().order(ByteOrder.nativeOrder()); for(int i=0;i<out.m_231198_().f_85734_();i++) for(int axis=0;axis<3;axis++) if(!Float.isFinite(v.getFloat(i*16+axis*4))) throw new IllegalStateException("Invalid Vision vertex"); out.m_231200_();}
        System.out.println("SKIPZ_VISION_CLIENT_PASS: twelve icons and five bounded ability effects; no player appearance assets"); pending=true; }
    /**
     * m_91395_ runs only after draw returns normally.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){ Minecraft m=Minecraft.m_91087_(); if(event.phase==TickEvent.Phase.END&&pending&&m.m_91265_()==null&&GameRenderer.m_172811_()!=null){pending=false;draw();m.m_91395_();}}

    /**
     * The orthographic projection maps x 0..1440 and y 0..1020 with y growing downward, matching
     * pixel positions in the target. Depth runs from -3000 to 3000, leaving room for models placed
     * at z 200. The old projection, vertex sorting and model-view matrix are saved here. The
     * finally block puts them back, frees the target and rebinds the main target.
     */
    static void draw(){ Minecraft m=Minecraft.m_91087_(); TextureTarget target=new TextureTarget(1440,1020,true,Minecraft.f_91002_); target.m_83931_(.035f,.045f,.06f,1); target.m_83954_(Minecraft.f_91002_); target.m_83947_(true); Matrix4f oldP=new Matrix4f(RenderSystem.getProjectionMatrix()); VertexSorting oldS=RenderSystem.getVertexSorting(); PoseStack mv=RenderSystem.getModelViewStack(); mv.m_85836_(); mv.m_166856_(); RenderSystem.applyModelViewMatrix(); try{ RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,1440,1020,0,-3000,3000),VertexSorting.f_276633_); Lighting.m_166384_(); MultiBufferSource.BufferSource source=m.m_91269_().m_110104_(); GuiGraphics g=new GuiGraphics(m,source); g.m_280056_(m.f_91062_,"VISION / MIND OVER MATTER / 0.66.0",28,22,-862570,false); g.m_280056_(m.f_91062_,"Your skin stays yours. Native flight, density control and Mind Stone energy.",28,45,-5716791,false); g.m_280262_();
            // The three columns start at x 150, 500 and 850. The middle column uses the slim model
            // with the Alex texture, and the other two use the wide model with the Steve texture.
            // Only the third column gets rings, at heights .15, .8 and 1.45, with 30, 40 and 50 as
            // the sixth argument.
            for(int i=0;i<3;i++){ PoseStack p=new PoseStack(); p.m_252880_(150+i*350,140,200); p.m_85841_(140,140,140); p.m_252781_(Axis.f_252436_.m_252977_(170)); PlayerModel model=RogueClient.model(i==1,0); model.f_102610_=false; model.m_7695_(p,source.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft",i==1?"textures/entity/player/slim/alex.png":"textures/entity/player/wide/steve.png"))),15728880,OverlayTexture.f_118083_,1,1,1,1); if(i==2){ p.m_85836_(); p.m_85837_(0,1.5,0); p.m_85841_(1,-1,1); p.m_252880_(0,0,8); for(int ring=0;ring<3;ring++) VisionClient.ring(p,source.m_6299_(YakaTrailRenderType.LINE),new Vec3(0,.15+ring*.65,0),new Vec3(0,0,8),.37,30+ring*10,.2f,13163760); p.m_85849_(); } source.m_109911_(); g.m_280056_(m.f_91062_,new String[]{"STEVE / ORIGINAL SKIN","ALEX / ORIGINAL SKIN","PHASE / EFFECT ONLY"}[i],45+i*350,385,-5060398,false); g.m_280262_(); }
            String[] skills={"synthezoid","flight","phase","beam","dense","breach","shockwave","restore","convergence","recalibrate","mastery","dismiss"};
            // Each 16-pixel icon is drawn under a factor of 3, so it covers 48 pixels in 116-pixel
            // steps. The twelfth icon starts at x 30+11*116=1306 and ends at 1354, inside the
            // 1440-wide target. The names sit below the icons at y 495.
            for(int i=0;i<skills.length;i++){int x=30+i*116;g.m_280168_().m_85836_();g.m_280168_().m_252880_(x,435,0);g.m_280168_().m_85841_(3,3,3);g.m_280163_(new ResourceLocation("sbs","textures/icon/vision/"+skills[i]+".png"),0,0,0f,0f,16,16,16,16);g.m_280168_().m_85849_();g.m_280056_(m.f_91062_,skills[i],x,495,-5388598,false);}
            g.m_280056_(m.f_91062_,"MIND STONE / A WARM CORE, TWIN FILAMENTS AND A CLEAN LINE TO THE TARGET",28,555,-1452385,false); g.m_280262_();
            // The beam runs from the origin to (6,.13,0). With a factor of 205 and y negated, its
            // end lands near x 55+6*205=1285 and y 640-.13*205≈613.
            PoseStack p=new PoseStack(); p.m_252880_(55,640,100); p.m_85841_(205,-205,205); p.m_252880_(0,0,8); VisionClient.beam(p,source.m_6299_(YakaTrailRenderType.LINE),Vec3.f_82478_,new Vec3(6,.13,0),new Vec3(0,0,8),10,1,true); source.m_109911_();
            // Effect types 2, 3 and 5 sit at x 220, 700 and 1180, each tilted 45 degrees, with
            // captions at x 30, 510 and 990.
            for(int i=0;i<3;i++){ p=new PoseStack(); p.m_252880_(220+i*480,850,100); p.m_85841_(45,-45,45); p.m_252781_(Axis.f_252529_.m_252977_(45)); p.m_252880_(0,0,8); VisionClient.geometry(p,source.m_6299_(YakaTrailRenderType.LINE),new VisionNetwork.Fx(UUID.randomUUID(),new int[]{2,3,5}[i],Vec3.f_82478_,new Vec3(0,1,0),30),new Vec3(0,0,8),12); source.m_109911_(); g.m_280056_(m.f_91062_,new String[]{"DENSITY IMPACT / NO TERRAIN DAMAGE","PHASE STRIKE / BECOME SOLID FIRST","QUIET CALCULATION / RESTORE ENERGY"}[i],30+i*480,935,-5257778,false); g.m_280262_(); }
            g.m_280056_(m.f_91062_,"Native Minecraft asset render. No costume, armour, cape, face changes or added cosmetic equipment.",28,990,-7494225,false); g.m_280262_();
            // The image has the same size as the target. The target's colour texture is bound,
            // read into the image and written to vision-preview.png relative to the working
            // directory. The GPU marker prints only after the write succeeds.
            try(NativeImage output=new NativeImage(1440,1020,false)){RenderSystem.bindTexture(target.m_83975_());output.m_85045_(0,false);output.m_85122_();output.m_85066_(Path.of("vision-preview.png"));} System.out.println("SKIPZ_VISION_GPU_PASS: original Steve/Alex models, phase ripples, gold beam, impact, breach and recharge rendered"); }
        catch(IOException e){throw new IllegalStateException(e);} finally{ mv.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(oldP,oldS); target.m_83930_(); m.m_91385_().m_83947_(true); } }
}
