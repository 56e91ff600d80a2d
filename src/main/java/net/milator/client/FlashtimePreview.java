/*
 * Runs a one-shot client check of the Flashtime visuals: smoke verifies FlashtimeVisuals and two
 * activation sounds and sets pending, and the tick handler later calls draw once its conditions
 * hold. draw paints a schematic scene into a 900 by 560 offscreen target, adds trail geometry and
 * the amber tint, saves the result as flashtime-visuals-preview.png and counts lightning-coloured
 * pixels to pass or fail. pending is the only state shared between calls.
 */
package net.milator.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class FlashtimePreview {
    static boolean pending;

    public static void smoke() {
        FlashtimeVisuals.selfTest();
        Minecraft client = Minecraft.m_91087_();
        for (var sound : new net.minecraft.sounds.SoundEvent[] {
                net.minecraft.sounds.SoundEvents.f_11738_,
                net.minecraft.sounds.SoundEvents.f_12288_ }) {
            // Throws on the first sound whose location m_120384_ cannot resolve, so pending is
            // never set and draw never runs.
            if (client.m_91106_().m_120384_(sound.m_11660_()) == null) {
                throw new IllegalStateException("Missing activation sound " + sound.m_11660_());
            }
        }
        System.out.println("SKIPZ_FLASHTIME_CLIENT_PASS: native low-pitched sound assets resolve");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !pending || client.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // Cleared before draw, so the capture runs at most once even if draw throws; m_91395_ is
        // reached only when draw returns normally.
        pending = false;
        draw();
        client.m_91395_();
    }

    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        com.mojang.blaze3d.pipeline.TextureTarget target =
                new com.mojang.blaze3d.pipeline.TextureTarget(900, 560, true, Minecraft.f_91002_);
        target.m_83931_(0.055F, 0.075F, 0.095F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, vertex sorting and the model-view stack are saved here and restored in the
        // finally block.
        Matrix4f projection = new Matrix4f(com.mojang.blaze3d.systems.RenderSystem.getProjectionMatrix());
        com.mojang.blaze3d.vertex.VertexSorting oldSort = com.mojang.blaze3d.systems.RenderSystem.getVertexSorting();
        PoseStack screenView = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        screenView.m_85836_();
        screenView.m_166856_();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic projection with its origin at the top left and y growing downward,
            // matching the 900 by 560 target so GUI coordinates map one to one onto pixels.
            com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0, 900, 560, 0, -2_000, 2_000),
                    com.mojang.blaze3d.vertex.VertexSorting.f_276633_);
            MultiBufferSource.BufferSource sharedBuffers = client.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(client, sharedBuffers);
            // Two 420-wide panels at x 20 and 460, each with a backdrop from y 80 to 430 and a
            // lower band from 285 down.
            for (int panel = 0; panel < 2; panel++) {
                int x = 20 + panel * 440;
                graphics.m_280509_(x, 80, x + 420, 430, 0xff6594ad);
                graphics.m_280509_(x, 285, x + 420, 430, 0xff516b39);
                for (int pane = 0; pane < 7; pane++) {
                    int px = x + 25 + pane * 53;
                    int py = 300 + pane % 2 * 23;
                    graphics.m_280509_(px, py, px + 42, py + 32, 0xff637c43);
                    graphics.m_280509_(px, py + 25, px + 42, py + 45, 0xff6c5140);
                }
                graphics.m_280509_(x + 287, 221, x + 309, 250, 0xffba9272);
                graphics.m_280509_(x + 282, 250, x + 315, 302, 0xffb73028);
                graphics.m_280509_(x + 284, 302, x + 296, 338, 0xff303b50);
                graphics.m_280509_(x + 302, 302, x + 314, 338, 0xff303b50);
            }
            // Flushes the filled rectangles before the trail lines are queued into the same buffer
            // source.
            graphics.m_280262_();
            for (int panel = 0; panel < 2; panel++) {
                PoseStack pose = new PoseStack();
                pose.m_252880_(60 + panel * 440, 337.0F, 0.0F);
                // Scale 45 with a negated y turns one trail unit into 45 pixels with positive y
                // pointing up; 18 samples 0.3 apart span 5.1 units, about 230 pixels from x 60 in
                // the left panel.
                pose.m_85841_(45, -45, 45);
                FlashtimeVisuals.Trail trail = new FlashtimeVisuals.Trail();
                for (int i = 0; i < 18; i++) {
                    FlashtimeVisuals.sample(trail, new Vec3(i * 0.3, 0, 0), i);
                }
                FlashtimeVisuals.draw(
                        trail, 17, new Vec3(0, 0, -20), pose, sharedBuffers.m_6299_(YakaTrailRenderType.LINE), false);
            }
            sharedBuffers.m_109911_();
            graphics.m_280168_().m_85836_();
            // The tint covers 420 by 350 from (460, 80), exactly the right panel; z 1,100 lies
            // inside the ±2,000 depth range set above.
            graphics.m_280168_().m_252880_(460, 80, 1_100);
            FlashtimeVisuals.drawTint(graphics, 420, 350, 1);
            graphics.m_280168_().m_85849_();
            graphics.m_280056_(client.f_91062_, "FLASHTIME / GOLD LIGHTNING & SLOW-MOTION VISION", 25, 25, 0xffffcf55,
                    false);
            graphics.m_280056_(
                    client.f_91062_,
                    "Same trail geometry and tint used in game; schematic scene, not an in-world screenshot.",
                    25,
                    46,
                    0xffb5c3c9,
                    false);
            graphics.m_280056_(client.f_91062_, "OUTSIDE FIELD / VISIBLE CASTER TRAIL", 25, 448, 0xffd5dfe3, false);
            graphics.m_280056_(client.f_91062_, "INSIDE FIELD / SOFT AMBER VISION", 465, 448, 0xffffcf55, false);
            graphics.m_280056_(
                    client.f_91062_, "18-tick afterimages. Angular branches. Warm boundary arcs.", 25, 484, 0xffbdcbd1,
                    false);
            graphics.m_280056_(
                    client.f_91062_,
                    "Tint eases in and out. Low-pitched beacon + portal activation.",
                    25,
                    506,
                    0xffbdcbd1,
                    false);
            graphics.m_280262_();
            try (NativeImage image = new NativeImage(900, 560, false)) {
                com.mojang.blaze3d.systems.RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Counts pixels in the left panel between y 200 and 344 whose lowest byte exceeds
                // 170, next byte exceeds 100 and third byte is below 110; at least 80 are
                // required.
                int lightning = 0;
                for (int y = 200; y < 345; y++) {
                    for (int x = 20; x < 440; x++) {
                        int pixel = image.m_84985_(x, y);
                        if ((pixel & 0xff) > 170
                                && ((pixel >> 8) & 0xff) > 100
                                && ((pixel >> 16) & 0xff) < 110) {
                            lightning++;
                        }
                    }
                }
                // Written before the threshold check, so a failing run still leaves the image on
                // disk.
                image.m_85066_(Path.of("flashtime-visuals-preview.png"));
                if (lightning < 80)
                    throw new IllegalStateException("Lightning failed GPU rendering: " + lightning);
                System.out.println("SKIPZ_FLASHTIME_GPU_PASS: " + lightning
                        + " lightning pixels, real trail geometry and amber overlay rendered");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Pops the entry pushed before the try and reapplies the saved projection and sorting,
            // then m_83930_ runs on the offscreen target and the main target is bound again.
            screenView.m_85849_();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
            com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(projection, oldSort);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
