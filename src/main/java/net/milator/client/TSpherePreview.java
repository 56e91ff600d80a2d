/*
 * Runs a client-side self-check of the T-Sphere assets and then renders an offscreen preview of
 * them. smoke confirms the drone renderer hides names, that both drone textures are 256 by 128,
 * that the two item models resolve no missingno texture, and that the baked mesh has the expected
 * vertex count, then sets pending. tick waits for the end of a client tick with no screen open and
 * a shader available, clears pending so the work runs once, calls draw, and then calls m_91395_ on
 * the client. draw renders 32 frames into an offscreen target, writes each as a PNG, and checks
 * frame 12 for red pixels.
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

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.TSphereContent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class TSpherePreview {
    /**
     * Set only by smoke and cleared by tick before it draws, so draw runs once for each smoke
     * call.
     */
    static boolean pending;

    public static void smoke(EntityRenderersEvent.AddLayers event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Looks up the renderer registered for the drone entity type; it must be a TSphereRenderer
        // whose name check returns false, or the check fails.
        if (!(event.getContext().m_174022_().f_114362_.get(TSphereContent.DRONE.get()) instanceof TSphereRenderer renderer)
            || renderer.m_6512_(null)) {
            throw new IllegalStateException("T-Sphere renderer must never draw names");
        }
        for (ResourceLocation texture : new ResourceLocation[] { TSphereRenderer.BODY, TSphereRenderer.GLOW }) {
            try (InputStream input = minecraft.m_91098_().m_215595_(texture); NativeImage image = NativeImage.m_85058_(input)) {
                // Each drone texture must be exactly 256 wide by 128 high; any other size, or an
                // unreadable resource, throws.
                if (image.m_84982_() != 256 || image.m_85084_() != 128) {
                    throw new IllegalStateException("Drone atlas size");
                }
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        for (ItemStack stack : new ItemStack[] { new ItemStack(TSphereContent.SPHERE.get()), new ItemStack(TSphereContent.CONTROLLER.get()) }) {
            BakedModel model = minecraft.m_91291_().m_174264_(stack, null, null, 0);
            // Checks both the model's own texture and every unculled quad's texture, so a single
            // face falling back to missingno also fails.
            if (model.m_6160_().m_245424_().m_246162_().toString().contains("missingno")) {
                throw new IllegalStateException("Missing T-Sphere item texture");
            }
            for (BakedQuad quad : model.m_213637_(null, null, RandomSource.m_216335_(1L))) {
                if (quad.m_173410_().m_245424_().m_246162_().toString().contains("missingno")) {
                    throw new IllegalStateException("Missing T-Sphere face texture");
                }
            }
        }
        BufferBuilder builder = new BufferBuilder(65536);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        TSphereModel.bake().m_104301_(new PoseStack(), builder, 15728880, OverlayTexture.f_118083_);
        BufferBuilder.RenderedBuffer modelBuffer = builder.m_231175_();
        // Every part of the drone emits 24 vertices into a QUADS buffer, so 69 parts give 69 * 24
        // = 1656 vertices; any other count means parts were added or lost.
        if (modelBuffer.m_231198_().f_85734_() != 69 * 24) {
            throw new IllegalStateException("T-Sphere mesh parts");
        }
        // Releases the rendered buffer once the count has been read; the mesh was only built for
        // the check.
        modelBuffer.m_231200_();
        System.out.println("SKIPZ_TSPHERE_CLIENT_PASS: craftable item/controller models, 69-part native drone, both atlases, registered renderer and name suppression");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // All three conditions are required: the end phase, a queued request, no screen open
        // (m_91265_ returns null), and a non-null shader from GameRenderer.m_172811_.
        if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            pending = false;
            draw();
            minecraft.m_91395_();
        }
    }

    /**
     * Places a model in screen space at (x, y), 200 deep, and scales it by scale. Y is scaled by
     * -scale because the orthographic projection in draw runs y downward, so positive model Y
     * still points up on screen.
     */
    static PoseStack at(double x, double y, float scale) {
        PoseStack pose = new PoseStack();
        pose.m_85837_(x, y, 200.0);
        pose.m_85841_(scale, -scale, scale);
        return pose;
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The offscreen target is 1440 by 1000, the same size as the orthographic projection and
        // the images written below, so one pixel in the image is one GUI unit.
        TextureTarget target = new TextureTarget(1440, 1000, true, Minecraft.f_91002_);
        target.m_83931_(0.032F, 0.041F, 0.052F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Copies the current projection and sorting so the finally block can put them back. The
        // model-view stack is pushed and reset to identity, so the preview is drawn without the
        // camera transform.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        com.mojang.blaze3d.vertex.PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1440, 1000, 0, -3000, 3000), VertexSorting.f_276633_);
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.3F, 1, 1).normalize(), new Vector3f(-0.4F, 0.6F, 1).normalize());
            MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, source);
            ModelPart model = TSphereModel.bake();
            Path frames = Path.of("t-sphere-animation");
            Files.createDirectories(frames);
            // Clears and rebinds the target for each of the 32 frames. phase advances by 2 per
            // frame, so frame 31 has phase 62.
            for (int frame = 0; frame < 32; frame++) {
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                float phase = frame * 2;

                graphics.m_280056_(minecraft.f_91062_, "MISTER TERRIFIC / T-SPHERES / 0.61.3", 28, 28, -1584454, false);
                graphics.m_280056_(minecraft.f_91062_, "Craft each unit. Deploy one at a time. Command the fleet with the T-Link.", 28, 50, -6638914, false);
                // Flushes the queued header text before the models are drawn. The same
                // flush-then-draw pattern repeats below.
                graphics.m_280262_();
                // Yaw, roll and pitch values for the three enlarged panels. Panel 0 is at yaw 180
                // with no pitch, panel 1 sways around 140 with a 12 degree pitch, and panel 2 is
                // fixed at 55 with a 12 degree pitch.
                float[] yaw = { 180, 140 + (float) Math.sin(phase * 0.04) * 9, 55 };
                float[] roll = { 0, (float) Math.sin(phase * 0.08) * 3, 0 };
                for (int panel = 0; panel < 3; panel++) {
                    // Panel centres fall at x = 235, 710 and 1185, which are 475 apart. Each body
                    // is flushed by endBatch before the next panel's label is queued.
                    TSphereRenderer.body(model, at(235 + panel * 475, 245, 1369), source, 15728880, phase, yaw[panel], panel == 0 ? 0 : 12, roll[panel],
                        0.4F);
                    source.m_109911_();
                    graphics.m_280056_(minecraft.f_91062_, new String[] { "ENLARGED FRONT / RED T / BLUE SENSOR", "ENLARGED / MUTED GREY SHELL", "ENLARGED / CUBE PROFILE" }[panel], 70 + panel * 475, 430, -3554119, false);
                }
                PoseStack formation = at(330, 700, 120);
                for (int unit = 0; unit < 7; unit++) {
                    // Spaces seven units evenly around an ellipse, 1.45 wide and 0.7 tall in
                    // formation units, and turns it slowly with phase. At phase 0, unit 0 has
                    // angle 0 and sits at (1.45, 0, 0).
                    double angle = unit * Math.PI * 2 / 7 + phase * 0.012;
                    formation.m_85836_();
                    formation.m_85837_(Math.cos(angle) * 1.45, Math.sin(angle) * 0.7, Math.sin(angle) * 0.2);
                    TSphereRenderer.body(model, formation, source, 15728880, phase, 180 + (float) Math.sin(angle) * 20, 0, (float) Math.sin(angle + phase * 0.05) * 5,
                        frame % 12 < 6 ? 1 : 0);
                    formation.m_85849_();
                }
                source.m_109911_();

                // These four one-pixel fills outline a 120 by 120 box from (600, 730) to (720,
                // 850), which matches the 120 scale of the unit drawn inside it by at(660, 790,
                // 120).
                graphics.m_280509_(600, 730, 720, 731, -9335655);
                graphics.m_280509_(600, 849, 720, 850, -9335655);
                graphics.m_280509_(600, 730, 601, 850, -9335655);
                graphics.m_280509_(719, 730, 720, 850, -9335655);
                graphics.m_280056_(minecraft.f_91062_, "1 BLOCK", 600, 860, -6769986, false);
                graphics.m_280056_(minecraft.f_91062_, "COMPACT SIZE: 0.16 BLOCK", 590, 710, -1981276, false);
                graphics.m_280262_();
                TSphereRenderer.body(model, at(660, 790, 120), source, 15728880, phase, 140, 12, 0, 0.4F);
                source.m_109911_();
                // A beam from the origin to (3.5, 0.3, 0), with the eye placed along +z so its
                // quads face the viewer. It is at full strength for frames 0 to 7 of every 16 and
                // at 0.2 otherwise.
                TSphereRenderer.beam(at(700, 640, 130), source.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_, new Vec3(3.5, 0.3, 0), new Vec3(0, 0, 8), frame % 16 < 8 ? 1 : 0.2F);
                source.m_109911_();
                // Scales the item icons by 5 inside a pushed GUI pose, so the 24-unit spacing
                // between the two stacks becomes 120 pixels.
                com.mojang.blaze3d.vertex.PoseStack guiPose = graphics.m_280168_();
                guiPose.m_85836_();
                guiPose.m_252880_(930.0F, 750.0F, 0.0F);
                guiPose.m_85841_(5, 5, 5);
                graphics.m_280480_(new ItemStack(TSphereContent.SPHERE.get()), 0, 0);
                graphics.m_280480_(new ItemStack(TSphereContent.CONTROLLER.get()), 24, 0);
                guiPose.m_85849_();
                graphics.m_280056_(minecraft.f_91062_, "ONE CRAFT = ONE PHYSICAL DRONE", 70, 895, -1981276, false);
                graphics.m_280056_(minecraft.f_91062_, "FOCUS / GUARD / REGROUP / RECALL", 740, 895, -4600876, false);
                graphics.m_280056_(minecraft.f_91062_, "Cube shell and six T panels, animated hover/banking, lit sensors, native energy pulses. No name tags.", 28, 940, -6769986, false);
                graphics.m_280056_(minecraft.f_91062_, "Native Minecraft asset preview. Not a live gameplay recording.", 28, 972, -9335655, false);
                graphics.m_280262_();
                try (NativeImage image = new NativeImage(1440, 1000, false)) {
                    // Reads level 0 of the target's colour texture into the image, then flips it
                    // vertically so that row 0 is the top row as drawn.
                    RenderSystem.bindTexture(target.m_83975_());
                    image.m_85045_(0, false);
                    image.m_85122_();
                    image.m_85066_(frames.resolve(String.format("%02d.png", frame)));
                    if (frame == 12) {
                        // Count strongly red pixels in the enlarged views to confirm the T panels rendered.
                        int redPixels = 0;
                        // Scans the band from y = 80 to y = 429 and x = 20 to x = 1419, which
                        // holds the three enlarged panels above their labels at y = 430.
                        for (int y = 80; y < 430; y++) for (int x = 20; x < 1420; x++) {
                            // The code reads red from the low byte, green from the next byte and
                            // blue from the byte above that. A pixel with red 200, green 90 and
                            // blue 80 counts, because 200 > 110, 200 > 180 and 200 > 160.
                            int color = image.m_84985_(x, y), red = color & 255, green = (color >> 8) & 255, blue = (color >> 16) & 255;
                            if (red > 110 && red > green * 2 && red > blue * 2) redPixels++;
                        }
                        if (redPixels < 2500) throw new IllegalStateException("Missing T panels: " + redPixels);
                        image.m_85066_(Path.of("t-sphere-preview.png"));
                    }
                }
            }
            System.out.println("SKIPZ_TSPHERE_GPU_PASS: native front/three-quarter/side, seven-unit formation, item/controller, energy pulses and 32 hover frames");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        } finally {
            // Runs even when a frame throws. It pops the model-view stack pushed earlier, restores
            // the saved projection and sorting, releases the offscreen target, and binds the main
            // render target again for writing.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
