/*
 * Builds and checks the golden lightning effect twice: once on the CPU and once as a rendered
 * image. `smoke` runs the other client smoke checks, then draws 36 effect meshes into plain
 * buffers and checks each one with `check`. Finally it sets `pending`. `tick` waits for a client
 * tick end where `pending` is set and both checked values allow drawing, and only then calls
 * `draw`. `draw` paints icons, three effect panels and a damage bar into an offscreen 1280×820
 * target. It reads the pixels back, saves them as a PNG and fails unless enough golden pixels and
 * few blue ones are found.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PowerplexPreview {
    /**
     * Set only by `smoke` and cleared by `tick` before drawing, so the GPU preview runs at most
     * once per `smoke` call.
     */
    static boolean pending;

    /**
     * Checks every vertex of a finished mesh and throws `IllegalStateException` on the first
     * failure; the buffer data is released only when all vertices pass.
     */
    static void check(BufferBuilder builder) {
        var data = builder.m_231175_();
        ByteBuffer bytes = data.m_231196_().order(ByteOrder.nativeOrder());
        // `stride` is the byte size of one vertex, so vertex `i` starts at byte `i * stride`.
        int vertices = data.m_231198_().f_85734_(), stride = data.m_231198_().f_85733_().m_86020_();
        // Rejects a mesh with fewer than 4 vertices (not even one quad) or more than 60,000.
        if (vertices < 4 || vertices > 60_000) throw new IllegalStateException("Unbounded Powerplex effect");
        for (int i = 0; i < vertices; i++) {
            // The first three floats of each vertex, at byte offsets 0, 4 and 8, must each be
            // finite; a NaN or infinity anywhere throws.
            for (int component = 0; component < 3; component++)
                if (!Float.isFinite(bytes.getFloat(i * stride + component * 4)))
                    throw new IllegalStateException("Nonfinite Powerplex effect");
            // Bytes 12 to 14 are read as unsigned colour channels by masking with 255.
            int red = bytes.get(i * stride + 12) & 255;
            int green = bytes.get(i * stride + 13) & 255;
            int blue = bytes.get(i * stride + 14) & 255;
            // Colour must satisfy red ≥ green ≥ blue. For example, (255, 200, 40) passes, while
            // (100, 150, 255) throws.
            if (red < green || green < blue) throw new IllegalStateException("Powerplex lightning is not yellow");
        }
        data.m_231200_();
    }

    public static void smoke() {
        PowerplexEffectRenderer.smoke();
        PowerplexCastingClient.smoke();
        PowerplexFlightClient.smoke();
        int meshes = 0;
        // 4 kinds × 3 progress values × 3 tips gives 36 meshes, each built in a fresh buffer so
        // failures point at one combination.
        for (int kind = 0; kind < 4; kind++) for (float progress : new float[] {.1F, 4F, 9F}) for (Vec3 tip : new Vec3[] {
                new Vec3(0, 0, 8), new Vec3(0, 8, 0), new Vec3(4, 2, 64)}) {
            var builder = new BufferBuilder(262_144);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            PowerplexEffectRenderer.draw(builder, new PoseStack(), Vec3.f_82478_, tip, new Vec3(4, 2, 8), kind, progress, 10, 17);
            check(builder);
            meshes++;
        }
        System.out.println("KESTREL_POWERPLEX_CLIENT_PASS: " + meshes
                + " finite golden meshes, nine Omega-style icons, native casting pose and bounded flight wake");
        // Defers the GPU part to `tick`, which only draws once its screen and renderer conditions
        // hold.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        var minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // Cleared before `draw`, so an exception thrown from `draw` is not retried on later ticks.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    static void draw() {
        var minecraft = Minecraft.m_91087_();
        int width = 1280, height = 820;
        // Offscreen target with a depth buffer, cleared to a near-black brown before anything is
        // drawn.
        var target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(.035F, .028F, .018F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The current projection, its sorting and the model-view stack are saved here and restored
        // in the `finally` block.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var view = RenderSystem.getModelViewStack();
        view.m_85836_();
        view.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic projection with y = 0 at the top, so GUI coordinates map straight to
            // pixels.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -4_000, 4_000),
                    VertexSorting.f_276633_);
            var buffers = minecraft.m_91269_().m_110104_();
            var gui = new GuiGraphics(minecraft, buffers);

            gui.m_280056_(minecraft.f_91062_, "POWERPLEX / EVERY IMPACT STAYS WITH YOU / 0.70.0", 24, 23,
                    0xFFFFE7A5, false);
            gui.m_280056_(minecraft.f_91062_,
                    "Rift splinters. Permanent progress. Yellow current. Native Palladium flight.", 24, 45, 0xFFBBA76B, false);
            gui.m_280262_();
            String[] names = {"absorption", "arc", "leap", "capacitor1", "discharge", "efficiency", "capacitor2",
                    "chain", "flight"};
            for (int i = 0; i < names.length; i++) {
                // Nine 118-pixel cards spaced 137 apart. The last one starts at 30 + 8 × 137 =
                // 1126 and ends at 1244, inside the 1280-pixel width.
                int x = 30 + i * 137;
                gui.m_280509_(x, 80, x + 118, 175, 0xFF211D15);
                gui.m_280163_(new ResourceLocation("sbs", "textures/icon/powerplex/" + names[i] + ".png"),
                        x + 39, 94, 0, 0, 40, 40, 40, 40);
                gui.m_280056_(minecraft.f_91062_, names[i].toUpperCase(Locale.ROOT), x + 7, 150, 0xFFDDCA8D,
                        false);
            }
            gui.m_280262_();
            for (int panel = 0; panel < 3; panel++) {
                // Three 404-wide panels at x = 24, 444 and 864.
                int x = 24 + panel * 420;
                gui.m_280509_(x, 195, x + 404, 565, 0xFF191C22);
                gui.m_280056_(minecraft.f_91062_, new String[] {
                        "ARC BOLT / BRANCHING GOLD", "FULL DISCHARGE / NEARBY ENEMIES", "RECOIL / MOVING CURRENT"
                }[panel], x + 14, 211, 0xFFFFE7A5, false);
                gui.m_280262_();
                var pose = new PoseStack();
                pose.m_252880_(x + 35, 405, 100);
                // The negative y scale flips world up to screen up; 31 pixels stand for one world
                // unit.
                pose.m_85841_(31, -31, 31);
                if (panel == 0)
                    PowerplexEffectRenderer.draw(buffers.m_6299_(YakaTrailRenderType.LINE), pose, Vec3.f_82478_,
                            new Vec3(10, 2, 0), new Vec3(0, 0, 20), 0, 4, 10, 23);
                else if (panel == 1) {
                    pose.m_252880_(5, 0, 0);
                    for (int i = 0; i < 7; i++) {
                        // Seven bolts aimed at points on an ellipse with radii 4.8 × 2.8, each
                        // with its own seed from 30 to 36.
                        double angle = Math.PI * 2 * i / 7;
                        PowerplexEffectRenderer.draw(buffers.m_6299_(YakaTrailRenderType.LINE), pose,
                                Vec3.f_82478_, new Vec3(Math.cos(angle) * 4.8, Math.sin(angle) * 2.8, 0),
                                new Vec3(0, 0, 20), 0, 4, 10, 30 + i);
                    }
                } else {
                    pose.m_252880_(5, 1, 0);
                    PowerplexEffectRenderer.draw(buffers.m_6299_(YakaTrailRenderType.LINE), pose, Vec3.f_82478_,
                            Vec3.f_82478_, new Vec3(0, 0, 20), 2, 4, 10, 71);
                    PowerplexEffectRenderer.draw(buffers.m_6299_(YakaTrailRenderType.LINE), pose, Vec3.f_82478_,
                            Vec3.f_82478_, new Vec3(0, 0, 20), 1, 4, 10, 19);
                }
                buffers.m_109912_(YakaTrailRenderType.LINE);
            }
            // Damage bar drawn as a column-by-column orange-to-gold gradient.
            gui.m_280056_(minecraft.f_91062_, "ONE PERMANENT DAMAGE BAR / 0 TO 10,000 / ABILITIES NEVER SPEND IT", 26,
                    595, 0xFFFFE7A5, false);
            int barX = 30, barY = 625;
            gui.m_280509_(barX, barY, 1250, barY + 16, 0xFF29251A);
            for (int x = 0; x < 1220; x++) {
                // Colour runs from (180, 114, 30) at x = 0 to about (254, 220, 30) at x = 1219,
                // since 1219 × 75 / 1220 = 74 and 1219 × 107 / 1220 = 106.
                int red = 180 + x * 75 / 1220, green = 114 + x * 107 / 1220, blue = 30;
                gui.m_280509_(barX + x, barY, barX + x + 1, barY + 16, 0xFF000000 | red << 16 | green << 8 | blue);
            }
            String[] thresholds = {"0 / BEGINNING", "2,500 / GROWING", "5,000 / DANGEROUS", "7,500 / OVERCHARGED",
                    "10,000 / SATURATED"};
            // Labels are placed 249 pixels apart, at x = 30, 279, 528, 777 and 1026.
            for (int i = 0; i < 5; i++) gui.m_280056_(minecraft.f_91062_, thresholds[i], 30 + i * 249, 658, 0xFFDDCA8D,
                    false);
            gui.m_280056_(minecraft.f_91062_,
                    "Melee strength, physical / general resistance, electrical attacks, range, cooldowns and flight "
                            + "all scale together.",
                    26, 700, 0xFFBBA76B, false);
            gui.m_280056_(minecraft.f_91062_,
                    "Actual native effect geometry and 16px icons. Asset preview; gameplay and progression validated "
                            + "separately.",
                    26, 785, 0xFF927E53, false);
            gui.m_280262_();

            try (var image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int golden = 0, blue = 0;
                // Scans only the panel area, y 245–549 and x 35–1239, so icons, text and the bar
                // do not count.
                for (int y = 245; y < 550; y++) for (int x = 35; x < 1_240; x++) {
                    // The pixel int holds red in the low byte and blue in bits 16–23.
                    int color = image.m_84985_(x, y), r = color & 255, g = color >> 8 & 255,
                            b = color >> 16 & 255;
                    // A pixel such as (230, 180, 60) counts as golden, since 230 > 110, 180 > 65
                    // and 230 > 84. A blue pixel needs blue above 110 and above 1.4 × red.
                    if (r > 110 && g > 65 && r > b * 1.4) golden++;
                    if (b > 110 && b > r * 1.4) blue++;
                }
                // The PNG is written before the threshold check, so it exists for inspection even
                // when the check fails.
                image.m_85066_(Path.of("powerplex-preview.png"));
                if (golden < 1_000 || blue > 100)
                    throw new IllegalStateException("Golden lightning preview failed " + golden + " / " + blue);
                System.out.println("KESTREL_POWERPLEX_GPU_PASS: " + golden + " golden effect pixels, " + blue
                        + " blue pixels; nine icons, branching arcs, discharge and recoil");
            }
        } catch (IOException exception) {
            // The `IOException` can only come from writing the PNG and is rethrown unchecked.
            throw new IllegalStateException(exception);
        } finally {
            // Runs even when drawing or the pixel check throws. It restores the saved matrices,
            // releases the offscreen target and switches drawing back to `minecraft.m_91385_()`.
            view.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
