/*
 * Checks the Iceman client assets, then renders them once into an offscreen 1540 by 1050 image.
 * smoke checks three textures, builds a wide and a slim IcemanRig and sets pending. The next
 * END-phase client tick that passes tick's checks clears pending and calls draw. draw switches to
 * a pixel-space orthographic projection and paints headings, three posed player bodies, five
 * GlideTrackRenderer samples, four effect panels and twenty icons. It then writes the target to
 * iceman-preview.png, and its finally block restores the previous render state.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.IcemanNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders an offscreen preview image of the Iceman client visuals. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class IcemanPreview {
    /**
     * tick clears this before calling draw, so one smoke call yields at most one preview, even if
     * draw throws.
     */
    static boolean pending;
    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        for (ResourceLocation texture : new ResourceLocation[]{
                IcemanClient.SKIN, IcemanClient.SLIM,
                new ResourceLocation("sbs", "textures/block/iceman_ice.png")}) {
            // try-with-resources closes both stream and image; a read failure, or a mismatch
            // between the two compared image sizes, ends with IllegalStateException.
            try (InputStream stream = minecraft.m_91098_().m_215595_(texture);
                 NativeImage image = NativeImage.m_85058_(stream)) {
                if (image.m_84982_() != image.m_85084_()) {
                    throw new IllegalStateException("Ice texture dimensions");
                }
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        // Building both rigs bakes the wide and the slim layer definitions, so a fault in either
        // mesh shows up before any drawing.
        new IcemanRig(false);
        new IcemanRig(true);
        pending = true;
        System.out.println("SKIPZ_ICEMAN_CLIENT_PASS: wide/slim crystalline models, textures and block renderer resolve");
    }
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Until every condition holds, tick returns early and the same check runs again on the
        // next tick.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        pending = false;
        draw();
        minecraft.m_91395_();
    }
    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(1540, 1050, true, Minecraft.f_91002_);
        target.m_83931_(0.025f, 0.045f, 0.075f, 1f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, sorting and the model-view stack are saved here and restored in finally, so
        // a failure during drawing or writing leaves the normal frame unchanged.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack extra = RenderSystem.getModelViewStack();
        extra.m_85836_();
        extra.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The box puts y = 0 at the top and 1050 at the bottom, so coordinates are image
            // pixels; the mesh and effect poses therefore use a negative y scale.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1540, 1050, 0, -3000, 3000),
                    VertexSorting.f_276633_);
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(.4f, 1f, 1f).normalize(),
                    new Vector3f(-.5f, .7f, 1f).normalize());
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            graphics.m_280056_(minecraft.f_91062_, "ICEMAN / ORGANIC ICE, ICE SURF AND DEEP FREEZE / 0.64.0", 30, 25, 0xFFDFF7FF, false);
            graphics.m_280056_(minecraft.f_91062_, "Your existing Glide training and permanent roads become Iceman's ice surfing.", 30, 47, 0xFF8ABBD1, false);
            graphics.m_280262_();
            // Steve, Alex and the surfing pose, each with its ice body.
            for (int index = 0; index < 3; index++) {
                PoseStack pose = new PoseStack();
                // Figures are 390 pixels apart at x 175, 565 and 955, and only the slim index 1
                // turns 145 degrees instead of 180.
                pose.m_252880_(175 + index * 390, 150, 200);
                pose.m_85841_(155, 155, 155);
                pose.m_252781_(Axis.f_252436_.m_252977_(index == 1 ? 145 : 180));
                PlayerModel model = RogueClient.model(index == 1, 0);
                model.f_102610_ = false;
                if (index == 2) GlideClient.surfPose(model, new Vec3(1, .15, 0), true, true);
                IcemanClient.body(model, new IcemanRig(index == 1), pose, buffers, 15728880, index == 1);
                buffers.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, new String[]{"ORGANIC ICE / STEVE", "ORGANIC ICE / ALEX",
                        "ICE SURF / NATIVE RIDING POSE"}[index], 60 + index * 390, 440, 0xFFB9DBE9, false);
            }
            PoseStack mesh = new PoseStack();
            mesh.m_252880_(820, 435, 100);
            mesh.m_85841_(115, -115, 115);
            mesh.m_252781_(Axis.f_252436_.m_252977_(12));
            for (int sample = 0; sample < 5; sample++) {
                mesh.m_85836_();
                // Each sample is shifted by sample times (0.9, 0.13, 0), the same vector passed as
                // the segment direction, so pieces meet end to end; samples 3 and 4 also draw
                // anchors.
                mesh.m_85837_(sample * .9, sample * .13, 0);
                GlideTrackRenderer.draw(mesh, buffers, new Vec3(.9, .13, 0), 1, sample);
                if (sample > 2) GlideTrackRenderer.anchored(mesh, buffers, new Vec3(.9, .13, 0), sample);
                mesh.m_85849_();
            }
            buffers.m_109911_();
            int[] kinds = {7, 4, 1, 3};
            String[] labels = {"FLASH FREEZE / BREAKABLE ENCASEMENT", "DIAMOND-CUT ICE / FROST LANCE",
                    "SHATTERBURST / BRITTLE COMBO", "WHITEOUT / LOCAL SNOWSTORM"};
            for (int index = 0; index < 4; index++) {
                PoseStack vfx = new PoseStack();
                vfx.m_252880_(165 + index * 380, 750, 200);
                // The whiteout panel scales by 22 instead of 65 because its sparkles reach radius
                // 7.3 and its shards 6.7.
                vfx.m_85841_(index == 3 ? 22 : 65, index == 3 ? -22 : -65, index == 3 ? 22 : 65);
                // Translating 8 on z matches camera (0, 0, 8), which cancels the camera-relative
                // offset in IcemanEffects so the effects sit at the panel origin.
                vfx.m_252880_(0, 0, 8);
                Vec3 camera = new Vec3(0, 0, 8);
                VertexConsumer lines = buffers.m_6299_(YakaTrailRenderType.LINE);
                if (index == 0) IcemanEffects.cage(vfx, lines, Vec3.f_82478_, camera, .55, 1.8, .85f, 30);
                else IcemanEffects.geometry(vfx, lines, new IcemanNetwork.Frame(kinds[index], Vec3.f_82478_,
                        index == 1 ? new Vec3(2, 1, 0) : Vec3.f_82478_, index == 3 ? 200 : 30), camera,
                        index == 3 ? 60 : 12);
                buffers.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, labels[index], 30 + index * 380, 795, 0xFFB9DBE9, false);
            }
            String[] icons = {"mutation", "iceform", "draw", "stream", "spear", "freeze", "wall", "shatter",
                    "whiteout", "surface", "reform", "omega", "shatterproof", "weaver", "longline", "horizon",
                    "architect", "anchor", "erase", "surf"};
            for (int index = 0; index < icons.length; index++) {
                // The 16-pixel icons are scaled 3 times to 48 and spaced 75 apart; the last starts
                // at 28 + 19 * 75 = 1453 and ends at 1501, inside the 1540-pixel width.
                int x = 28 + index * 75;
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(x, 850, 0);
                graphics.m_280168_().m_85841_(3, 3, 3);
                graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/glide/" + icons[index] + ".png"), 0, 0, 0, 0, 16, 16, 16, 16);
                graphics.m_280168_().m_85849_();
            }
            graphics.m_280056_(minecraft.f_91062_, "20 skills / Cold reserve / Native temporary ice / Saved two-way ice roads", 30, 935, 0xFFDFF7FF, false);
            graphics.m_280056_(minecraft.f_91062_, "Native Minecraft asset preview. Ice bodies, slide mesh and effects use their production renderers. Not a live combat recording.",
                    30, 1015, 0xFF7297AE, false);
            graphics.m_280262_();
            try (NativeImage image = new NativeImage(1540, 1050, false)) {
                // The target's colour texture is read into an image of the same size and written
                // to a relative path, which resolves against the working directory.
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("iceman-preview.png"));
            }
            System.out.println("SKIPZ_ICEMAN_GPU_PASS: both player models, ice surfing, crystal encasement, lance, shatter and whiteout rendered");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        } finally {
            // Restoration reverses setup: the model view is popped and reapplied, then projection
            // and sorting are restored, and finally the main render target is rebound.
            extra.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
