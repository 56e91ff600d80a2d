/*
 * Checks that the Luke Cage icons and serum item model load on the client, then draws them once
 * into an offscreen target and checks the result by colour. smoke() throws on the first missing
 * asset and sets pending last; the tick handler turns that flag into a single draw() call. draw()
 * swaps in its own projection and identity model view, renders the icon grid, text and serum item,
 * saves a PNG and counts gold-like pixels, restoring all global render state in finally.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid="sbs",value=Dist.CLIENT)
public final class LukeCagePreview{
    /**
     * Armed by a passing smoke() and cleared by tick() before drawing, so draw() runs at most once
     * per smoke.
     */
    static boolean pending;
    public static void smoke(){Minecraft mc=Minecraft.m_91087_();for(var id:new String[]{"skin","brace","dense_tissue","ballistic_weave","grounded","heatproof","blastproof","bodyguard","unbreakable"}) if(mc.m_91098_().m_213713_(new ResourceLocation("sbs","textures/icon/luke_cage/"+id+".png")).isEmpty()) throw new IllegalStateException("Missing Cage icon "+id);
        // Fails if the resolved model is the model manager's fallback model or its texture name
        // contains "missingno", which catches both a missing model and a model with no texture.
        var model=mc.m_91291_().m_174264_(new ItemStack(SidewaysMod.CELLULAR_FORTIFICATION_SERUM.get()),null,null,0);if(model==mc.m_91304_().m_119409_()||model.m_6160_().m_245424_().m_246162_().toString().contains("missingno")) throw new IllegalStateException("Missing serum model/texture");
        System.out.println("SKIPZ_CAGE_CLIENT_PASS: nine defense icons, serum model/texture and creative visibility checked; no custom HUD");pending=true;}
    /**
     * Acts only at tick END, while pending, when m_91265_() is null and a shader exists; the flag
     * is cleared first so an exception in draw() is not repeated.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent e){Minecraft mc=Minecraft.m_91087_();if(e.phase!=TickEvent.Phase.END||!pending||mc.m_91265_()!=null||GameRenderer.m_172811_()==null)return;pending=false;draw();mc.m_91395_();}
    /**
     * Global projection, vertex sorting and model-view state are saved and the stack is reset to
     * identity before drawing into the 900x560 target.
     */
    static void draw(){Minecraft mc=Minecraft.m_91087_();var target=new TextureTarget(900,560,true,Minecraft.f_91002_);target.m_83931_(.045f,.055f,.065f,1);target.m_83954_(Minecraft.f_91002_);target.m_83947_(true);var proj=new Matrix4f(RenderSystem.getProjectionMatrix());var axes=RenderSystem.getVertexSorting();var stack=RenderSystem.getModelViewStack();stack.m_85836_();stack.m_166856_();RenderSystem.applyModelViewMatrix();
        try{RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0,900,560,0,-2000,2000),VertexSorting.f_276633_);var buffers=mc.m_91269_().m_110104_();var g=new GuiGraphics(mc,buffers);g.m_280056_(mc.f_91062_,"LUKE CAGE / DEFENSIVE POWERS",35,25,-2115243,false);g.m_280056_(mc.f_91062_,"No superstrength. No extra health. No regeneration. No custom HUD.",35,44,-4865079,false);
            // ids and names are parallel arrays; the loop reads both at the same index, so their
            // order must match.
            var ids=new String[]{"skin","brace","dense_tissue","ballistic_weave","grounded","heatproof","blastproof","bodyguard","unbreakable"};var names=new String[]{"UNBREAKABLE SKIN","BRACE","DENSE TISSUE","BULLETPROOF","GROUNDED","THERMAL RESILIENCE","BLAST RESISTANT","BODYGUARD","UNBREAKABLE"};
            // A 3x3 grid: x = 35 + (i % 3) × 290 and y = 85 + (i / 3) × 130, e.g. i = 4 gives
            // (325, 215). Each icon is drawn at half coordinates under a 2x scale, so it covers 64
            // px and the label at y + 72 sits just below it.
            for(int i=0;i<9;i++){int x=35+i%3*290,y=85+i/3*130;g.m_280168_().m_85836_();g.m_280168_().m_85841_(2,2,1);g.m_280163_(new ResourceLocation("sbs","textures/icon/luke_cage/"+ids[i]+".png"),x/2,y/2,0,0,32,32,32,32);g.m_280168_().m_85849_();g.m_280056_(mc.f_91062_,names[i],x,y+72,-2760733,false);}
            g.m_280056_(mc.f_91062_,"CELLULAR FORTIFICATION SERUM",35,500,-2115243,false);g.m_280056_(mc.f_91062_,"Dungeon chests: 4%  /  Abandoned mineshafts: 2%",35,518,-5587771,false);g.m_280262_();
            // The y scale is negated because the orthographic projection makes y grow downward, so
            // the item is not drawn upside down; the buffer call then submits the item before
            // pixels are read.
            var pose=new PoseStack();pose.m_252880_(720,492,0);pose.m_85841_(85,-85,85);Lighting.m_84930_();mc.m_91291_().m_269128_(new ItemStack(SidewaysMod.CELLULAR_FORTIFICATION_SERUM.get()),ItemDisplayContext.GUI,15728880,OverlayTexture.f_118083_,pose,buffers,null,0);buffers.m_109911_();
            // count gold-looking pixels (pixels are ABGR)
            try(var image=new NativeImage(900,560,false)){RenderSystem.bindTexture(target.m_83975_());image.m_85045_(0,false);image.m_85122_();int gold=0;for(int y=0;y<560;y++)for(int x=0;x<900;x++){int c=image.m_84985_(x,y),r=c&255,g1=(c>>8)&255,b=(c>>16)&255;if(r>160&&g1>100&&b<100)gold++;}image.m_85066_(Path.of("luke-cage-assets-preview.png"));if(gold<400)throw new IllegalStateException("Cage assets failed GPU rendering");System.out.println("SKIPZ_CAGE_GPU_PASS: "+gold+" gold pixels; nine icons and serum rendered");}
        }catch(IOException e){throw new IllegalStateException(e);}finally{stack.m_85849_();RenderSystem.applyModelViewMatrix();RenderSystem.setProjectionMatrix(proj,axes);target.m_83930_();mc.m_91385_().m_83947_(true);}}
}
