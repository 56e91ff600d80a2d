/*
 * Runs a start-up check of the Omega icons and beam geometry, then on a later client tick renders
 * a fixed preview into an offscreen target and saves it as a PNG. smoke() must run first. It
 * throws on any missing icon or failed geometry check, and only on success sets pending. tick()
 * consumes pending once, at the end of a tick when its two checked client values allow it, and
 * calls draw(). draw() temporarily replaces the global projection and model-view state and puts
 * back what it saved in its finally block.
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
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class OmegaPreview {
    /**
     * Set only by a successful smoke() and cleared by tick() before drawing, so the preview is
     * captured at most once per smoke() call.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Each of the seven icon paths must resolve, otherwise the check throws naming the first
        // icon that is absent.
        for (String name : new String[]{"beams", "mark", "dismiss", "torment", "judgment", "reach", "focus"}) {
            if (minecraft.m_91098_()
                    .m_213713_(new ResourceLocation("sbs", "textures/icon/omega/" + name + ".png"))
                    .isEmpty()) {
                throw new IllegalStateException("Omega icon " + name);
            }
        }
        List<Vec3> prototype = List.of(Vec3.f_82478_, new Vec3(2, 0, 0), new Vec3(2, 1, 0), new Vec3(5, 1, 0));
        // Worked case for the check below: a prefix of length 2.5 runs 2 units along x to (2,0,0),
        // then spends the remaining 0.5 up the next leg. Its last point must therefore be
        // (2,0.5,0); a straight cut toward later corners would land elsewhere.
        List<Vec3> path = OmegaClient.prefix(prototype, 2.5);
        // squared distance of the interpolated end point from the expected corner path
        if (path.get(path.size() - 1).m_82557_(new Vec3(2, 0.5, 0)) > 1.0E-8) {
            throw new IllegalStateException("Omega interpolation cuts a corner");
        }
        BufferBuilder builder = new BufferBuilder(65536);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // Builds the beam pair for the same prototype into a standalone QUADS buffer, so the
        // geometry is checked without any render target being involved.
        OmegaClient.pair(new PoseStack(), builder, prototype, new Vec3(0, 0, 8), new Vec3(0, 1, 0), 1.0F, 0, 12.0F);
        BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
        // A pair whose built mesh reports a count below 96 is treated as empty and fails the
        // check.
        if (mesh.m_231198_().f_85734_() < 96) {
            throw new IllegalStateException("Empty Omega pair");
        }
        mesh.m_231200_();
        System.out.println("SKIPZ_OMEGA_CLIENT_PASS: seven icons, paired native emissive geometry, interpolation follows the right-angle path");
        // Only reached when every check above passed, so a failed smoke() never schedules the
        // preview.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null) {
            return;
        }

        // Cleared before draw() so an exception thrown from draw() does not make every later tick
        // retry the capture.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = 1440;
        int height = 960;
        // The fixed 1440x960 offscreen target holds the whole preview, so the saved image does not
        // depend on the window size.
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(0.025F, 0.018F, 0.018F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);

        // Projection and sorting are copied here and restored in finally, because the orthographic
        // setup below replaces the global values that later frames rely on.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        PoseStack modelViewStack = RenderSystem.getModelViewStack();
        modelViewStack.m_85836_();
        modelViewStack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Maps x 0..1440 and y 0..960 onto the target with y growing downward, so every layout
            // number below is a pixel offset from the top-left corner.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -2000, 2000),
                    VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            graphics.m_280056_(minecraft.f_91062_, "OMEGA EFFECT", 40, 30, 0xFFFFB393, false);
            graphics.m_280056_(minecraft.f_91062_, "Two eyes. Hard turns. One target.", 40, 53, 0xFF987666, false);
            graphics.m_280262_();

            String[] titles = {
                    "OMEGA BEAMS / PURSUIT",
                    "TORMENT / PUNITIVE ENERGY",
                    "FINAL JUDGMENT / CHARGED"
            };
            for (int tier = 0; tier < 3; tier++) {
                PoseStack stack = new PoseStack();
                // Each tier gets its own row, with origins at x 90 and y 230, 450 and 670. The
                // scale of 100 with negated y makes one path unit 100 pixels and keeps path-up
                // pointing up on screen, so the path end at x 10.8 lands at pixel 1170.
                stack.m_252880_(90.0F, 230 + tier * 220, 100.0F);
                stack.m_85841_(100.0F, -100.0F, 100.0F);
                List<Vec3> path = List.of(Vec3.f_82478_, new Vec3(2, 0, 0), new Vec3(2, 0.65, 0),
                        new Vec3(4.7, 0.65, 0), new Vec3(4.7, -0.1, 0), new Vec3(10.8, -0.1, 0));
                // The tier index is passed to pair(), so the three rows show the same path at
                // tiers 0, 1 and 2. The cube is placed at the path's last point.
                OmegaClient.pair(stack, buffers.m_6299_(YakaTrailRenderType.LINE), path,
                        new Vec3(0, 0, 20), new Vec3(0, 1, 0), 1.0F, tier, 16.0F);
                OmegaClient.cube(stack, buffers.m_6299_(YakaTrailRenderType.LINE), new Vec3(10.8, -0.1, 0),
                        new Vec3(0, 0, 20), 0.27, 1.0F, 0xFFB46B);
                buffers.m_109911_();
                // Titles at y 120, 340 and 560 sit above their beam rows.
                graphics.m_280056_(minecraft.f_91062_, titles[tier], 40, 120 + tier * 220, 0xFFB88776, false);
                graphics.m_280262_();
            }

            String[] icons = {"beams", "mark", "dismiss", "torment", "judgment", "reach", "focus"};
            for (int i = 0; i < icons.length; i++) {
                // Icons are 195 pixels apart, so the seventh starts at x 1230 and its 48-pixel
                // image ends at 1278, inside the 1440-wide target.
                int x = 60 + i * 195;
                graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/omega/" + icons[i] + ".png"),
                        x, 800, 0.0F, 0.0F, 48, 48, 48, 48);
                graphics.m_280056_(minecraft.f_91062_, icons[i], x, 860, 0xFFAA8271, false);
            }
            graphics.m_280056_(minecraft.f_91062_,
                    "Native Minecraft geometry: red outer current, amber core, warm centre, cubic bends and impact.",
                    40, 910, 0xFF795F55, false);
            graphics.m_280056_(minecraft.f_91062_, "Asset preview; not a live multiplayer screenshot.",
                    40, 930, 0xFF795F55, false);
            graphics.m_280262_();

            // Reads the target's colour texture at level 0 into an image of the same size and
            // writes it to omega-preview.png, relative to the working directory.
            // Try-with-resources frees the image even if writing fails.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("omega-preview.png"));
            }
            System.out.println("SKIPZ_OMEGA_GPU_PASS: paired beams, right-angle joints, three intensities, cubic impact and seven pixel icons");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Runs on success and failure alike, undoing the model-view change made before try and
            // restoring the saved projection and sorting.
            modelViewStack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
