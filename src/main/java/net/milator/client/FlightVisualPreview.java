/*
 * Checks foot effect geometry against expected sole points, then renders a preview image of every
 * effect. smoke() poses a leg of the wide and the slim model in three orientations and five
 * pivots, records FlightVisuals.foot output, and requires every vertex within 2.2 of the expected
 * sole point and at least one within 0.2, then sets pending. At the end of the next client tick
 * with no screen open and a shader available, tick() renders a 7-column by 3-row grid offscreen
 * into a PNG.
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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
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

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Development check that flight effects are anchored to the native model's
 * soles, followed by an offscreen preview render of every foot effect. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class FlightVisualPreview {
    /**
     * Set by smoke() and cleared by tick(), so each smoke run yields one preview render.
     */
    static boolean pending;

    public static void smoke() {
        for (boolean slim : new boolean[] {false, true}) for (int variant = 0; variant < 3; variant++)
            for (int pivot = 0; pivot < 5; pivot++) {
            ModelPart leg = RogueClient.model(slim, 0).f_102814_;
            // Leg pitch grows by 0.4 and the outer pose rotates by 45 degrees for each variant, so
            // three orientations are covered.
            leg.f_104203_ = variant * .4F;
            PoseStack test = new PoseStack();
            test.m_252880_(2F, 1F, -5F);
            test.m_252781_(Axis.f_252529_.m_252977_(variant * 45));
            // The push lets the expected point pick up the leg's own transform, which is popped
            // again before foot is called.
            test.m_85836_();
            leg.m_104299_(test);
            // The expected sole height is 12.18 for pivot 0, 12.16 for pivot 1 and 12.02 for
            // pivots 2 to 4, divided by 16 into model units; only pivot 1 also shifts z by
            // -0.35/16.
            float actualZ = pivot == 0 ? 12.18F : pivot == 1 ? 12.16F : 12.02F;
            Vector3f expected = new Vector3f(0F, actualZ / 16F, pivot == 1 ? -.35F / 16F : 0F)
                    .mulPosition(test.m_85850_().m_252922_());
            test.m_85849_();
            BufferBuilder builder = new BufferBuilder(1 << 16);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            FlightVisuals.foot(leg, test, builder, pivot, 30F, .60D);
            BufferBuilder.RenderedBuffer recorded = builder.m_231175_();
            // Floats are read straight from the buffer, so the byte order must match the one they
            // were written in.
            ByteBuffer data = recorded.m_231196_().order(ByteOrder.nativeOrder());
            double closest = 100D;
            if (recorded.m_231198_().f_85734_() == 0) throw new IllegalStateException("Empty foot effect");
            for (int vertex = 0; vertex < recorded.m_231198_().f_85734_(); vertex++) {
                // Vertices are 16 bytes apart in this format, with the position in the first three
                // floats at offsets 0, 4 and 8.
                int offset = vertex * 16;
                Vector3f point = new Vector3f(data.getFloat(offset), data.getFloat(offset + 4), data.getFloat(offset + 8));
                double distance = point.distance(expected);
                // The isFinite test also rejects NaN coordinates, which would otherwise pass the
                // distance comparison.
                if (!Double.isFinite(distance) || distance > 2.20D)
                    throw new IllegalStateException("Detached flight effect: " + pivot + " / " + distance);
                closest = Math.min(closest, distance);
            }
            // The 2.2 bound only rules out detached geometry; this check also requires some vertex
            // right at the sole.
            if (closest > .20D) throw new IllegalStateException("No plume at the actual sole");
            recorded.m_231200_();
        }
        System.out.println("SKIPZ_FLIGHT_ANCHOR_PASS: wide/slim rotated model soles and camera-relative geometry checked");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The offscreen render is deferred until no screen is open and a shader is available.
        if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            pending = false;
            draw();
            minecraft.m_91395_();
        }
    }

    static void player(PoseStack pose, MultiBufferSource source, int kind, boolean slim, boolean flying, boolean horizontal) {
        PlayerModel model = RogueClient.model(slim, 0);
        model.f_102610_ = false;
        model.f_102814_.f_104203_ = .07F;
        model.f_102813_.f_104203_ = -.07F;
        // Horizontal poses lift the model by 0.7 and pitch it -90 degrees so it lies flat, with a
        // wider leg spread.
        if (horizontal) {
            pose.m_85837_(0D, .7D, 0D);
            pose.m_252781_(Axis.f_252529_.m_252977_(-90F));
            model.f_102814_.f_104203_ = .20F;
            model.f_102813_.f_104203_ = -.15F;
        }
        pose.m_252781_(Axis.f_252436_.m_252977_(170F));
        // The column index picks the body renderer: 0 and 1 use their outfit renderers, and every
        // other column uses the plain Alex or Steve skin.
        if (kind == 0) DoomClient.outfit(model, new DoomRig(slim), pose, source, 15728880, 30F, flying ? 1F : 0F, flying, 0F, true, true, true);
        else if (kind == 1) UltronClient.attire(model, new UltronRig(slim), pose, source, 15728880, true, 0, 30F, 0);
        else model.m_7695_(pose, source.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))), 15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        // Grounded rows stop here, so they show no exhaust.
        if (!flying) return;
        for (ModelPart leg : new ModelPart[] {model.f_102814_, model.f_102813_}) {
            // Columns 0 to 3 and 6 go through FlightVisuals.foot, with column 6 drawn as variant
            // 4; column 4 draws a thrust segment in the leg's frame, and column 5 uses footWake.
            if (kind < 4 || kind == 6) {
                FlightVisuals.foot(leg, pose, source.m_6299_(YakaTrailRenderType.LINE), kind == 6 ? 4 : kind, 30F, .60D);
            } else if (kind == 4) {
                // The push and pop keep this leg's transform from carrying over to the second leg.
                pose.m_85836_();
                leg.m_104299_(pose);
                CyborgClient.draw("thrust", new Vec3(0D, .77875D, .23125D), new Vec3(0D, 1.60D, .23125D), Vec3.f_82478_, pose, source.m_6299_(YakaTrailRenderType.LINE), 30F, .80F);
                pose.m_85849_();
            } else RedTornadoClient.footWake(leg, pose, source.m_6299_(RenderType.m_110502_()), .60D, 30F, .48F);
        }
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The canvas fits the grid: seven columns 230 pixels apart and three rows 310 pixels
        // apart.
        int width = 1640, height = 1100;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(.035F, .045F, .055F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection, sorting and model-view state are saved here and restored in the finally
        // block, even if rendering throws.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting oldSorting = RenderSystem.getVertexSorting();
        PoseStack oldModel = RenderSystem.getModelViewStack();
        oldModel.m_85836_();
        // An identity model-view means only each cell's PoseStack places its model.
        oldModel.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // An orthographic projection with the top at 0 maps one unit to one pixel, with enough
            // depth for models scaled 100 times at z 200.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, width, height, 0F, -3000F, 3000F), VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, source);
            graphics.m_280056_(minecraft.f_91062_, "FLIGHT VISUALS / 0.65.1 / MODEL-ATTACHED BOOT EFFECTS", 24, 20, 0xFFD0E2E6, false);
            String[] names = {"DOOM", "ULTRON", "SCARLET WITCH", "NOVA", "CYBORG NOZZLES", "RED TORNADO", "COSMIC STAFF"};
            for (int i = 0; i < 7; i++) graphics.m_280056_(minecraft.f_91062_, names[i], 35 + i * 230, 50, 0xFFAAC8CF, false);
            // Flushes the text before any model is drawn.
            graphics.m_280262_();
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 7; column++) {
                    PoseStack pose = new PoseStack();
                    pose.m_252880_(95 + column * 230, 120 + row * 310, 200F);
                    pose.m_85841_(100F, 100F, 100F);
                    player(pose, source, column, row == 2, row > 0, row == 2);
                    // Flushes each cell before the next pose is built, so every cell is drawn with
                    // its own transform.
                    source.m_109911_();
                }
                graphics.m_280056_(minecraft.f_91062_, new String[] {"GROUNDED / NO EXHAUST", "POWERED HOVER / SOLE ALIGNED", "ALEX / HORIZONTAL FLIGHT / LEG ROTATIONS INHERITED"}[row], 24, 365 + row * 310, 0xFFA0BCC8, false);
                graphics.m_280262_();
            }
            graphics.m_280056_(minecraft.f_91062_, "Native asset render. Flight-state transitions checked separately in the real server runtime.", 24, height - 35, 0xFF8AA5AF, false);
            graphics.m_280262_();
            // Reads the target's color texture into the image and writes the PNG relative to the
            // working directory; try-with-resources frees the native image.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("flight-visuals-preview.png"));
            }
            System.out.println("SKIPZ_FLIGHT_VISUALS_GPU_PASS: seven foot effects, grounded off, upright and horizontal poses, Steve and Alex models rendered");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            // Restores state in reverse order, frees the offscreen target and rebinds the main
            // render target.
            oldModel.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(oldProjection, oldSorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
