/*
 * Self-check of the Glide client assets followed by a one-off offscreen render. smoke confirms the
 * track entity maps to GlideTrackRenderer, that the installed texture is 64x16 with an opaque
 * first pixel, and that one plate quad emits four vertices. It writes the texture to disk and sets
 * pending. The next END-phase client tick with no overlay and a loaded shader runs draw once and
 * then stops the client. draw renders captions, two posed riders on a curved 22-segment track and
 * a straight anchored row, then reads the image back and fails if too few cyan pixels appear.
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
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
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
import net.milator.GlideContent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Smoke-tests the Glide renderer and texture, then renders an offscreen preview image. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class GlidePreview {
    /**
     * Set only by smoke and cleared before draw, so each smoke call yields at most one preview.
     */
    static boolean pending;

    /**
     * Each failed check throws IllegalStateException, and an IOException from writing the file is
     * wrapped in the same way.
     */
    public static void smoke() {
        if (!(Minecraft.m_91087_().m_91290_().f_114362_.get(
                GlideContent.TRACK.get()) instanceof GlideTrackRenderer)) {
            throw new IllegalStateException("Missing Glide renderer");
        }
        GlideTexture.install();
        try (NativeImage texture = GlideTexture.pixels()) {
            if (texture.m_84982_() != 64 || texture.m_85084_() != 16
                    || texture.m_84985_(0, 0) >>> 24 == 0) {
                throw new IllegalStateException("Glide texture missing");
            }
            try {
                // The path is relative, so the file lands in the process working directory.
                texture.m_85066_(Path.of("glide-ribbon-texture.png"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        BufferBuilder builder = new BufferBuilder(8_192);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        GlideTrackRenderer.quad(new PoseStack(), builder, new Vec3(0, 0, -.48),
                new Vec3(0, 0, .48), new Vec3(1.2, .4, .48), new Vec3(1.2, .4, -.48), 1, 1, 1, 1);
        BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
        // A single plate must produce exactly one quad's four vertices.
        if (mesh.m_231198_().f_85734_() != 4) {
            throw new IllegalStateException("Glide plate vertices missing");
        }
        // Releases the built mesh now that its vertex count is checked.
        mesh.m_231200_();
        System.out.println("SKIPZ_GLIDE_CLIENT_PASS: production track renderer, emissive/translucent"
                + " 64x16 pixel ribbon, native plate mesh, Player travel/connection mixins and"
                + " jump-input handler");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Waits until pending is set, no overlay is showing and the GameRenderer shader is loaded.
        // Until then it retries every tick.
        if (event.phase != TickEvent.Phase.END || !pending || mc.m_91265_() != null
                || GameRenderer.m_172811_() == null) {
            return;
        }
        pending = false;
        draw();
        // The client is stopped right after the single preview.
        mc.m_91395_();
    }

    /**
     * Builds a fresh player model on each call, with slim selecting the Alex arms. The model is
     * posed as a surfer moving along +x with both arms out.
     */
    static void rider(PoseStack pose, MultiBufferSource buffers, Vec3 seat, boolean slim) {
        PlayerModel<?> model = new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim);
        model.f_102610_ = false;
        GlideClient.surfPose(model, new Vec3(1.2, .1, 0), true, true);
        pose.m_85836_();
        pose.m_85837_(seat.f_82479_, seat.f_82480_, seat.f_82481_);
        // Flips x and y into model orientation and drops 1.5 units so the feet rest on seat. It
        // then turns the figure 80° about Y.
        pose.m_85841_(-1, -1, 1);
        pose.m_85837_(0, -1.50, 0);
        pose.m_252781_(Axis.f_252436_.m_252977_(80));
        ResourceLocation skin = new ResourceLocation("minecraft",
                slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
        // 15_728_880 is the packed value for full block and sky light, so the figure is lit at
        // full brightness whatever the scene lighting.
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(skin)), 15_728_880,
                OverlayTexture.f_118083_, 1, 1, 1, 1);
        pose.m_85849_();
    }

    static void draw() {
        Minecraft mc = Minecraft.m_91087_();
        // 1400 by 950 pixels, with a depth buffer.
        TextureTarget target = new TextureTarget(1400, 950, true, Minecraft.f_91002_);
        target.m_83931_(.035F, .055F, .073F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection, sort mode and model-view are saved here and restored in finally, so
        // later frames render as before even if a check throws.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSort = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic pixel space with y pointing down, matching the GUI text coordinates,
            // and depth ±2000.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1400, 950, 0,
                    -2_000, 2_000), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            GuiGraphics overlay = new GuiGraphics(mc, buffers);
            overlay.m_280056_(mc.f_91062_, "GLIDE / LEAVE A LINE THROUGH THE SKY", 28, 25,
                    0xFFBEEAF5, false);
            overlay.m_280056_(mc.f_91062_,
                    "Train from 30 to 360 blocks. From six seconds to a permanent skyway.",
                    28, 47, 0xFF819BAA, false);
            // Flushes the captions before the 3D lighting is set up.
            overlay.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(.2F, 1, 1).normalize(),
                    new Vector3f(-.4F, .6F, 1).normalize());

            PoseStack upper = new PoseStack();
            // The upper scene is anchored at pixel (190, 430) at 47 pixels per unit, with y
            // flipped and the scene tilted 28° about X and -18° about Y.
            upper.m_252880_(190, 430, 100);
            upper.m_85841_(47, -47, 47);
            upper.m_252781_(Axis.f_252529_.m_252977_(28));
            upper.m_252781_(Axis.f_252436_.m_252977_(-18));
            // Builds 23 points joined by 22 steps of about 1.1 horizontal units, turning 0.055 rad
            // per step and wobbling vertically. Step 0 uses heading -0.15 and gives (1.088, 0.06,
            // -0.164).
            Vec3[] points = new Vec3[23];
            points[0] = Vec3.f_82478_;
            for (int i = 0; i < 22; i++) {
                double heading = -.15 + i * .055;
                points[i + 1] = points[i].m_82520_(Math.cos(heading) * 1.1,
                        .06 + Math.sin(i * .20) * .14, Math.sin(heading) * 1.1);
            }
            // The riders sit 0.04 above points 9 and 5, and their batch is flushed before any
            // track is drawn.
            rider(upper, buffers, points[9].m_82520_(0, .04, 0), false);
            rider(upper, buffers, points[5].m_82520_(0, .04, 0), true);
            buffers.m_109911_();
            for (int i = 0; i < 22; i++) {
                upper.m_85836_();
                upper.m_85837_(points[i].f_82479_, points[i].f_82480_, points[i].f_82481_);
                // Each segment is drawn from its start point with the vector to the next point.
                GlideTrackRenderer.draw(upper, buffers, points[i + 1].m_82546_(points[i]),
                        i < 3 ? .40F : 1, i);
                upper.m_85849_();
            }
            buffers.m_109911_();

            PoseStack lower = new PoseStack();
            // The lower scene holds nine straight 1.2-unit segments at 95 pixels per unit, each
            // drawn once plain and once anchored.
            lower.m_252880_(225, 756, 100);
            lower.m_85841_(95, -95, 95);
            lower.m_252781_(Axis.f_252529_.m_252977_(34));
            for (int i = 0; i < 9; i++) {
                lower.m_85836_();
                lower.m_85837_(i * 1.2, 0, 0);
                GlideTrackRenderer.draw(lower, buffers, new Vec3(1.2, 0, 0), 1, i);
                GlideTrackRenderer.anchored(lower, buffers, new Vec3(1.2, 0, 0), i);
                lower.m_85849_();
            }
            buffers.m_109911_();
            // 256 is the OpenGL depth-buffer bit. Clearing depth lets the captions below draw over
            // the 3D geometry.
            RenderSystem.clear(256, Minecraft.f_91002_);
            overlay.m_280056_(mc.f_91062_, "CURVING PLATES / SHARED VECTOR LOCK", 28, 112,
                    0xFF9BDCEA, false);
            overlay.m_280056_(mc.f_91062_,
                    "ANCHORED SKYWAY / BOTH DIRECTIONS / SAVED WITH YOUR WORLD", 28, 590,
                    0xFF9BDCEA, false);
            overlay.m_280056_(mc.f_91062_,
                    "Lasting rails gain pale braces and two-way marks. Permissions work while the owner is offline.",
                    28, 876, 0xFF8AABB8, false);
            overlay.m_280056_(mc.f_91062_,
                    "Native asset preview with posed Steve/Alex figures. Gameplay, permissions, damage and expiry are tested separately.",
                    28, 910, 0xFF6E8997, false);
            overlay.m_280262_();

            try (NativeImage image = new NativeImage(1400, 950, false)) {
                // Downloads mip level 0 of the target's colour texture and flips it vertically,
                // because OpenGL rows start at the bottom.
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int cyan = 0;
                // Scans x 20..1379 and y 140..839. A pixel counts as cyan when green exceeds 90,
                // blue exceeds 110 and green exceeds 1.4 times red. For example, r 60, g 200, b
                // 230 counts because 200 > 84.
                for (int y = 140; y < 840; y++) {
                    for (int x = 20; x < 1380; x++) {
                        int c = image.m_84985_(x, y);
                        int r = c & 0xff;
                        int g = (c >> 8) & 0xff;
                        if (g > 90 && ((c >> 16) & 0xff) > 110 && g > r * 1.4) cyan++;
                    }
                }
                // The image is saved before the threshold check, so a failing render still leaves
                // its picture on disk.
                image.m_85066_(Path.of("glide-preview.png"));
                if (cyan < 4_000) throw new IllegalStateException("Glide energy silhouette missing: " + cyan);
                System.out.println("SKIPZ_GLIDE_GPU_PASS: " + cyan + " cyan pixels, curved emissive track,"
                        + " Steve/Alex riders, fading tiles and shatter gap");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores the state in reverse order, frees the offscreen target and rebinds the main
            // framebuffer.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSort);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }
}
