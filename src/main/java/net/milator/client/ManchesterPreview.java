/*
 * Checks that the mod's telepathy icons, the catalyst item model and a renderer for one entity
 * type all resolve, then renders them to an offscreen image and tests that image. smoke() runs the
 * resource checks, prints a pass line and sets pending. The tick handler then calls draw() once,
 * at the end of a client tick. draw() paints text, a grid of 13 icons, line geometry from
 * ManchesterClient and the catalyst item into a 900x560 target. It then reads the pixels back,
 * writes a PNG, counts violet pixels and restores the render state it changed.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ManchesterPreview {
    /**
     * Set only by smoke() after every check passes, and cleared by tick() just before drawing, so
     * each smoke() call yields at most one render.
     */
    static boolean pending;

    public static void smoke() {
        var minecraft = Minecraft.m_91087_();
        // These 13 names must stay in step with the icons array in draw(). Any missing resource
        // throws before pending is set, so nothing is rendered.
        for (var skill : new String[]{"telepathy", "read", "disarm", "nightmare", "vertigo", "suggestion", "puppet", "riot", "shock", "reach", "reservoir", "mastery", "hysteria"}) {
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/manchester/" + skill + ".png")).isEmpty())
                throw new IllegalStateException("Missing telepathy icon " + skill);
        }
        BakedModel model = minecraft.m_91291_().m_174264_(new ItemStack((ItemLike) SidewaysMod.PSIONIC_CATALYST.get()), null, null, 0);
        // The model fails if it is the same instance that m_91304_().m_119409_() returns, or if
        // its identifier contains "missingno", the name used for the missing-model fallback.
        if (model == minecraft.m_91304_().m_119409_() || model.m_6160_().m_245424_().m_246162_().toString().contains("missingno"))
            throw new IllegalStateException("Missing catalyst model");
        if (minecraft.m_91290_().f_114362_.get(EntityType.f_20558_) == null)
            throw new IllegalStateException("Missing phantom renderer");
        System.out.println("SKIPZ_MANCHESTER_CLIENT_PASS: 13 icons, catalyst model and phantom creeper renderer resolve");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        var minecraft = Minecraft.m_91087_();
        // When m_91265_() is non-null or GameRenderer.m_172811_() is null, pending stays set and
        // the next tick's END phase tries again.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null || GameRenderer.m_172811_() == null) return;
        // Cleared before draw() so that an exception thrown inside draw() does not make every
        // later tick retry the render.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    static void draw() {
        var minecraft = Minecraft.m_91087_();
        // The 900x560 size is repeated in the orthographic projection and the NativeImage, so all
        // three must change together.
        var target = new TextureTarget(900, 560, true, Minecraft.f_91002_);
        target.m_83931_(0.055F, 0.075F, 0.095F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection matrix and vertex sorting are copied here so the finally block can put
        // them back after the orthographic setup.
        var old = new Matrix4f(RenderSystem.getProjectionMatrix());
        var oldSort = RenderSystem.getVertexSorting();
        var viewMatrix = RenderSystem.getModelViewStack();
        // This push onto the model-view stack is balanced by the pop in the finally block, which
        // runs even when the pixel check throws.
        viewMatrix.m_85836_();
        viewMatrix.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top is 0 and bottom is 560, so y grows downward as in GUI code, and the depth range
            // of -2000 to 2000 leaves room for the 3D geometry and item.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 900, 560, 0, -2000, 2000), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource bufferSource = minecraft.m_91269_().m_110104_();
            var gui = new GuiGraphics(minecraft, bufferSource);
            int ink = 0xffdaafff;
            int dim = 0xffb5c3c9;
            gui.m_280056_(minecraft.f_91062_, "MANCHESTER BLACK / TELEPATHIC MISCHIEF", 25, 25, ink, false);
            gui.m_280056_(minecraft.f_91062_, "Thirteen distinct skills, native pixel art, violet thought-rings and puppet threads.", 25, 46, dim, false);
            var icons = new String[]{"telepathy", "read", "disarm", "nightmare", "vertigo", "suggestion", "puppet", "riot", "shock", "reach", "reservoir", "mastery", "hysteria"};
            var names = new String[]{"TELEPATHY", "MIND'S EYE", "BUTTERFINGERS", "PHANTOM PANIC", "WRONG WAY", "SUGGESTION", "PUPPET STRINGS", "PICK A FIGHT", "BACKLASH", "REACH", "IRON WILL", "THE ELITE", "NIGHTMARE THEATRE"};
            for (int i = 0; i < 13; i++) {
                // The icons sit in five columns, 125 px apart, with rows 130 px apart, so 13 icons
                // fill rows of 5, 5 and 3. For example, i=7 gives x = 25 + 2*125 = 275 and y = 90
                // + 1*130 = 220.
                int x = 25 + i % 5 * 125, y = 90 + i / 5 * 130;
                gui.m_280168_().m_85836_();
                gui.m_280168_().m_85841_(2, 2, 1);
                // Under the 2x scale the coordinates are halved and the 32x32 icon covers 64x64
                // screen pixels. Integer division drops odd pixels: x=275 becomes 137 and lands at
                // 274.
                gui.m_280163_(new ResourceLocation("sbs", "textures/icon/manchester/" + icons[i] + ".png"), x / 2, y / 2, 0, 0, 32, 32, 32, 32);
                gui.m_280168_().m_85849_();
                // y + 73 puts the label 9 px below the bottom of the 64 px icon.
                gui.m_280056_(minecraft.f_91062_, names[i], x, y + 73, 0xffd7c6eb, false);
            }
            gui.m_280056_(minecraft.f_91062_, "PUPPET STRINGS", 680, 90, ink, false);
            gui.m_280056_(minecraft.f_91062_, "WASD steers", 680, 112, dim, false);
            gui.m_280056_(minecraft.f_91062_, "Look to turn", 680, 127, dim, false);
            gui.m_280056_(minecraft.f_91062_, "Victims resist", 680, 142, dim, false);
            gui.m_280056_(minecraft.f_91062_, "with sneak", 680, 157, dim, false);
            // Flushes the GUI text and icons before the separately posed line geometry is drawn
            // into the same buffer source.
            gui.m_280262_();
            PoseStack stack = new PoseStack();
            stack.m_252880_(660, 395, 0);
            // The negative y scale cancels the downward y axis of the projection, so positive
            // model Y points up on screen, at 48 px per unit about the point (660, 395).
            stack.m_85841_(48, -48, 48);
            stack.m_252781_(Axis.f_252529_.m_252977_(35));
            ManchesterClient.draw("puppet", new Vec3(.1, 2.8, 0), new Vec3(3.2, 0, 0), new Vec3(0, 4, 8), stack, bufferSource.m_6299_(YakaTrailRenderType.LINE), 36, 1);
            ManchesterClient.draw("shock", Vec3.f_82478_, new Vec3(1.7, -.20, 0), new Vec3(0, 4, 8), stack, bufferSource.m_6299_(YakaTrailRenderType.LINE), 1, .65F);
            // The line geometry is flushed here so it reaches the target before the item pass and
            // the pixel readback.
            bufferSource.m_109911_();
            gui.m_280056_(minecraft.f_91062_, "PSIONIC CATALYST", 25, 500, ink, false);
            gui.m_280056_(minecraft.f_91062_, "Echo shard + amethyst + ender eyes + phantom membranes", 25, 519, dim, false);
            gui.m_280056_(minecraft.f_91062_, "GPU asset / geometry preview", 665, 475, dim, false);
            gui.m_280056_(minecraft.f_91062_, "Not an in-world screenshot", 665, 491, dim, false);
            gui.m_280262_();
            PoseStack assetStack = new PoseStack();
            assetStack.m_252880_(450, 512, 0);
            assetStack.m_85841_(50, -50, 50);
            Lighting.m_84930_();
            minecraft.m_91291_().m_269128_(new ItemStack((ItemLike) SidewaysMod.PSIONIC_CATALYST.get()), ItemDisplayContext.GUI, 15728880, OverlayTexture.f_118083_, assetStack, bufferSource, null, 0);
            bufferSource.m_109911_();
            // The image has the target's size, so every (x, y) read below lies inside the target's
            // pixels.
            try (var image = new NativeImage(900, 560, false)) {
                // The target's color texture is bound so the image reads its pixels from the
                // offscreen target rather than the main framebuffer.
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Count violet pixels in the region right of the icon grid where the thread geometry is drawn.
                int violet = 0;
                for (int y = 180; y < 465; y++) for (int x = 650; x < 895; x++) {
                    int argb = image.m_84985_(x, y);
                    int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
                    // The ink colour 0xffdaafff (r 218, g 175, b 255) passes this test. The dim
                    // text (g 195) and the label colour (g 198) fail it on green, and the ink
                    // heading at y=90 lies above the scanned rows, so text in this region cannot
                    // make up the count.
                    if (b > 110 && r > 170 && g < 190) violet++;
                }
                // The PNG is written before the threshold check, so the rendered result can still
                // be inspected when the check fails.
                image.m_85066_(Path.of("manchester-assets-preview.png"));
                if (violet < 80) throw new IllegalStateException("Psionic geometry failed GPU rendering: " + violet);
                System.out.println("SKIPZ_MANCHESTER_GPU_PASS: " + violet + " violet geometry pixels, puppet threads / thought-rings, icons and catalyst rendered");
            }
        } catch (IOException e) {
            // A failure while writing the PNG surfaces as an unchecked exception, like the other
            // failures in this class.
            throw new IllegalStateException(e);
        } finally {
            // The restore order undoes the setup: pop the model-view stack, re-upload it, restore
            // the saved projection and sorting, release the offscreen target, and rebind the main
            // render target.
            viewMatrix.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(old, oldSort);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
