/*
 * Runs a client-side self-check for the Loki content, then a one-time offscreen render that is
 * scored and saved as an image. smoke() fails fast with IllegalStateException on any missing icon,
 * texture, renderer, empty mesh or broken skin hook, and sets pending only after every check
 * passes. The tick handler waits for that flag and a usable renderer, then calls draw() once.
 * draw() saves the global projection, vertex sorting and model-view state, renders to its own
 * target, counts gold-coloured pixels and restores that state in a finally block.
 */
package net.milator.client;

import com.mojang.authlib.GameProfile;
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
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.LokiService;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid="sbs",value=Dist.CLIENT)
public final class LokiPreview {
    /**
     * Set only at the end of a successful smoke() and cleared by tick() before draw(), so the
     * preview renders at most once per successful smoke.
     */
    static boolean pending;
    public static void smoke(){Minecraft mc=Minecraft.m_91087_();
        // Each action in LokiService.ACTIONS needs an icon named after it; an empty resource
        // lookup aborts the whole check.
        for(var a:LokiService.ACTIONS) if(mc.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/loki/"+a+".png")).isEmpty()) throw new IllegalStateException("Missing Loki icon "+a);
        for(var p:new String[]{"asgardian","mastery","reservoir"}) if(mc.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/loki/"+p+".png")).isEmpty()) throw new IllegalStateException("Missing upgrade icon");
        if(mc.m_91098_().m_213713_(LokiHornModel.TEXTURE).isEmpty()) throw new IllegalStateException("Missing horn texture");
        // The renderer registered for the LOKI_DOUBLE entity type must be a LokiDoubleRenderer; a
        // null or different renderer fails the instanceof test.
        if(!(mc.m_91290_().f_114362_.get(SidewaysMod.LOKI_DOUBLE.get()) instanceof LokiDoubleRenderer)) throw new IllegalStateException("Missing double renderer");
        var geometry=new LokiHornModel();geometry.f_102610_=false;
        // A standalone 131072-byte builder keeps the test mesh out of the shared buffers used for
        // real rendering.
        var horns=new BufferBuilder(131072);horns.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85812_);
        geometry.m_7695_(new PoseStack(),horns,15728880,OverlayTexture.f_118083_,1,1,1,1);
        // Requires at least 400 in the built buffer's count before releasing it, so a crown that
        // renders only a few faces still fails.
        var result=horns.m_231175_();if(result.m_231198_().f_85734_()<400) throw new IllegalStateException("Horn geometry missing");result.m_231200_();
        for(var a:new String[]{"dagger","appear","vanish","pop","swap","oops","kneel","fling"}){var effect=new BufferBuilder(131072);effect.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);
            // Every effect is drawn with the same fixed vectors and passes only if it emits some
            // geometry; each builder is released after its check.
            LokiClient.draw(a,Vec3.f_82478_,new Vec3(1,2,3),new Vec3(0,2,8),new PoseStack(),effect,6,1);var e=effect.m_231175_();if(e.m_231198_().f_85734_()==0) throw new IllegalStateException("Empty Loki effect "+a);e.m_231200_();}
        // A random UUID avoids clashing with a real player's entry in FACES.
        var skinned=UUID.randomUUID();var state=new ShapeshiftClient.Face(skinned);state.skin=LokiHornModel.TEXTURE;state.model="slim";LokiClient.FACES.put(skinned,state);
        try{var info=new PlayerInfo(new GameProfile(skinned,"LokiGlamourTest"),false);
            // The PlayerInfo accessors must return the registered skin and the "slim" model, and
            // the third must be null.
            if(!info.m_105337_().equals(state.skin)||!info.m_105336_().equals("slim")||info.m_105338_()!=null) throw new IllegalStateException("Glamour skin hooks failed");
        }finally{LokiClient.FACES.remove(skinned);}
        System.out.println("SKIPZ_LOKI_CLIENT_PASS: 15 icons, double renderer, native crown mesh, eight effects, real PlayerInfo glamour hooks");pending=true;}
    /**
     * Runs only at tick END, only while pending, only when m_91265_() returns null and a shader is
     * available; pending is cleared before draw() so a failing draw is not retried every tick.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){Minecraft mc=Minecraft.m_91087_();if(e.phase!=TickEvent.Phase.END||!pending||mc.m_91265_()!=null||GameRenderer.m_172811_()==null)return;pending=false;draw();mc.m_91395_();}
    /**
     * An 1100x720 target with a depth buffer, cleared to a near-black colour and bound, so nothing
     * is drawn to the main framebuffer.
     */
    static void draw(){Minecraft mc=Minecraft.m_91087_();var f=new TextureTarget(1100,720,true,Minecraft.f_91002_);f.m_83931_(.025f,.065f,.05f,1);f.m_83954_(Minecraft.f_91002_);f.m_83947_(true);
        // The projection, vertex sorting and model-view stack are global; they are saved here and
        // the stack is reset to identity so GUI coordinates map straight to target pixels.
        var proj=new Matrix4f(RenderSystem.getProjectionMatrix());var axes=RenderSystem.getVertexSorting();var stack=RenderSystem.getModelViewStack();stack.m_85836_();stack.m_166856_();RenderSystem.applyModelViewMatrix();
        // The orthographic projection has top 0 and bottom 720, so y grows downward as in GUI
        // drawing.
        try{RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,1100,720,0,-2000,2000),VertexSorting.f_276633_);
            var bufferSource=mc.m_91269_().m_110104_();var g=new GuiGraphics(mc,bufferSource);g.m_280056_(mc.f_91062_,"LOKI / GLORIOUS PURPOSE",28,24,-1652105,false);g.m_280056_(mc.f_91062_,"An open-face gold crown, swept horns and a talent for being somewhere else.",28,45,-7292003,false);g.m_280262_();
            Lighting.m_166384_();
            // Four views sit 267 px apart at x = 145, 412, 679 and 946, each with its own y-axis
            // turn of 180, 145, 90 or 25 degrees.
            for(int i=0;i<4;i++){int x=145+i*267;var pose=new PoseStack();pose.m_252880_(x,305,200);pose.m_85841_(105,105,105);pose.m_252781_(Axis.f_252436_.m_252977_(i==0?180:i==1?145:i==2?90:25));
                // A fresh 64x64 humanoid model; two parts get mirrored values of 0.06 and -0.06 in
                // the same field.
                var body=new HumanoidModel<>(LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_,0),64,64).m_171564_());body.f_102610_=false;body.f_102811_.f_104205_=0.06f;body.f_102812_.f_104205_=-.06f;
                body.m_7695_(pose,bufferSource.m_6299_(RenderType.m_110458_(new ResourceLocation("sbs","textures/entity/cyborg_preview_skin.png"))),15728880,OverlayTexture.f_118083_,1,1,1,1);
                // The horn model shares the body's pose, so the crown lands on the head of the
                // same view.
                var model=new LokiHornModel();model.f_102610_=false;model.m_7695_(pose,bufferSource.m_6299_(RenderType.m_110458_(LokiHornModel.TEXTURE)),15728880,OverlayTexture.f_118083_,1,1,1,1);
                // The buffer-source call after each view submits the queued meshes before the
                // label is drawn; each label starts 65 px left of its view's x.
                bufferSource.m_109911_();g.m_280056_(mc.f_91062_,new String[]{"FRONT","THREE QUARTER","SIDE","BACK"}[i],x-65,100,-1652105,false);g.m_280262_();}
            var effects=new String[]{"asgardian","dagger","double","reveal","swap","vanish","oops","disguise","kneel","fling","blink","escape","mastery","reservoir","parade"};
            // Fifteen icons spaced 69 px from x = 28; the pose is scaled 1.5, so coordinates are
            // divided by 1.5 and each 32 px icon covers 48 px, e.g. x = 97 becomes 64 and lands at
            // 96.
            for(int i=0;i<effects.length;i++){int x=28+i*69,y=490;g.m_280168_().m_85836_();g.m_280168_().m_85841_(1.5f,1.5f,1);g.m_280163_(new ResourceLocation("sbs","textures/icon/loki/"+effects[i]+".png"),(int)(x/1.5),(int)(y/1.5),0,0,32,32,32,32);g.m_280168_().m_85849_();}
            g.m_280056_(mc.f_91062_,"DAGGERS  /  DOUBLES  /  DISGUISES  /  VANISH  /  TELEKINETIC PRANKS  /  FAKE DEATH",28,563,-1652105,false);g.m_280056_(mc.f_91062_,"Wear the crown once. Open Palladium, train your tricks and bind your favourite combination.",28,589,-7292003,false);
            g.m_280056_(mc.f_91062_,"GPU preview of the actual armour model. Stand-in skin; your Minecraft skin stays yours.",28,671,-9858183,false);g.m_280262_();
            // count gold-looking pixels in the model area (pixels are ABGR)
            try(var img=new NativeImage(1100,720,false)){RenderSystem.bindTexture(f.m_83975_());img.m_85045_(0,false);img.m_85122_();int gold=0;for(int y=110;y<475;y++)for(int x=15;x<1080;x++){int c=img.m_84985_(x,y),r=c&255,gr=(c>>8)&255,b=(c>>16)&255;if(r>90&&gr>60&&r>b*1.6&&gr>b*1.4)gold++;}img.m_85066_(Path.of("loki-horns-preview.png"));
                // The scan covers rows 110 to 474 and columns 15 to 1079; a pixel counts as gold
                // when red > 90, green > 60, red > 1.6 × blue and green > 1.4 × blue, e.g. r 192,
                // g 128, b 32 passes. Fewer than 1200 such pixels fails, and the PNG is written
                // before this test.
                if(gold<1200)throw new IllegalStateException("Loki GPU crown missing: "+gold);System.out.println("SKIPZ_LOKI_GPU_PASS: "+gold+" gold pixels, four native horned-crown views rendered");}
        }catch(IOException e){throw new IllegalStateException(e);}finally{stack.m_85849_();RenderSystem.applyModelViewMatrix();RenderSystem.setProjectionMatrix(proj,axes);f.m_83930_();mc.m_91385_().m_83947_(true);}}
}
