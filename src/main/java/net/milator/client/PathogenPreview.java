/*
 * Runs a one-shot client self-test for the pathogen content. smoke checks that the source and vial
 * renderers, eight icon textures and the antidote item sprite all resolve, prints a pass line and
 * sets pending. The tick handler waits for an end-phase tick where m_91265_() is null and
 * GameRenderer.m_172811_() is non-null, then calls draw once. draw renders a poster of four
 * patient stages, a death-cloud mist and the icon grid into an offscreen target and saves it as
 * pathogen-preview.png. It then runs blurCheck, which proves the blur chain lowers contrast on a
 * real framebuffer.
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
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.PathogenContent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PathogenPreview {
    /**
     * Handshake between smoke and tick; one smoke call yields at most one preview.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Both renderer lookups must return the expected classes, so a missing or replaced
        // registration fails here before any drawing starts.
        if (!(minecraft.m_91290_().f_114362_.get(PathogenContent.SOURCE.get()) instanceof PathogenRenderers.Source)
                || !(minecraft.m_91290_().f_114362_.get(PathogenContent.VIAL.get()) instanceof ThrownItemRenderer)) {
            throw new IllegalStateException("Pathogen renderers missing");
        }
        // Same eight names, in the same order, as the icon grid in draw; keep the two arrays in
        // step.
        String[] icons = {"reservoir", "exhale", "smear", "scan", "distill", "withdraw", "airborne", "brewer"};
        for (String icon : icons) {
            if (minecraft.m_91098_().m_213713_(
                    new ResourceLocation("sbs", "textures/icon/pathogen/" + icon + ".png")).isEmpty()) {
                throw new IllegalStateException("Pathogen icon " + icon);
            }
        }
        // The model is resolved with no level or entity and seed 0. It fails if it equals
        // m_91304_().m_119409_() or if its m_6160_ sprite is named anything but
        // sbs:item/pathogen_antidote.
        BakedModel antidote = minecraft.m_91291_().m_174264_(new ItemStack(PathogenContent.ANTIDOTE.get()), null, null, 0);
        if (antidote == minecraft.m_91304_().m_119409_() || !antidote.m_6160_()
                .m_245424_().m_246162_().toString().equals("sbs:item/pathogen_antidote")) {
            throw new IllegalStateException("Antidote texture missing");
        }
        System.out.println("SKIPZ_PATHOGEN_CLIENT_PASS: eight icons, antidote sprite, hidden-source/death-cloud renderer and projectile renderer");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Rechecked at every tick end until m_91265_() is null and GameRenderer.m_172811_() is
        // non-null, so draw does not run before both hold.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null || GameRenderer.m_172811_() == null) return;
        // Cleared before draw, so a throw inside draw cannot trigger again on the next tick.
        pending = false;
        draw();
        // Reached only if draw returns normally; a failure in draw or blurCheck propagates first.
        minecraft.m_91395_();
    }

    /**
     * Draws one player model with the alex skin and slim model when slim is set, steve otherwise,
     * then overlays PathogenClient.rash. ticks is passed only to rash.
     */
    static void patient(PoseStack pose, MultiBufferSource buffers, int ticks, boolean slim) {
        PlayerModel model = PathogenClient.model(slim);
        // The model comes from PathogenClient and is changed in place, so these field values stay
        // set after the call.
        model.f_102610_ = false;
        model.f_102812_.f_104205_ = -0.06f; model.f_102811_.f_104205_ = 0.06f;
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(new ResourceLocation(
                "minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))),
                15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
        PathogenClient.rash(model, pose, buffers, 15728880, ticks, 1);
    }

    /**
     * Renders the poster into a 1440x980 offscreen target, saves it, then runs blurCheck. Global
     * render state is saved first and restored in finally, whatever fails.
     */
    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = 1440, height = 980;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        // Binding the new target sends every draw below into it instead of the client's main
        // target.
        target.m_83931_(0.044f, 0.049f, 0.047f, 1); target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
        // Copied because setProjectionMatrix below replaces it; finally puts this copy and the
        // saved sorting back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        // The model-view stack is pushed and reset so the PoseStacks below map straight to screen
        // pixels; finally pops it.
        PoseStack model = RenderSystem.getModelViewStack(); model.m_85836_(); model.m_166856_(); RenderSystem.applyModelViewMatrix();
        try {
            // The top-left origin with y growing downward matches GuiGraphics coordinates, and the
            // ±2000 depth range holds the scaled models placed at z=100.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -2000, 2000), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics gui = new GuiGraphics(minecraft, buffers);
            gui.m_280056_(minecraft.f_91062_, "PATHOGEN / SOMETHING IS WRONG", 32, 28, 0xFFD2DAC5, false);
            gui.m_280056_(minecraft.f_91062_, "An eighteen-minute descent. The first three minutes give nothing away.", 32, 50, 0xFF8C9C8F, false);
            gui.m_280262_(); Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.2f, 1.0f, 1.0f).normalize(), new Vector3f(-0.4f, 0.6f, 1.0f).normalize());
            // Each column pairs a tick count with a label. At 20 ticks per second, 6000 is minute
            // 5, inside FATIGUE's 3-7, and 19000 is about minute 15.8, inside NECROSIS.
            int[] ticks = {0, 6000, 12000, 19000};
            String[] labels = {"INCUBATION / 0-3 MIN", "FATIGUE / 3-7 MIN", "FEVER / 7-12 MIN", "NECROSIS / 12-18 MIN"};
            for (int i = 0; i < 4; i++) {
                PoseStack pose = new PoseStack();
                // Columns are 355 px apart: i=2 puts the model at x=885 and its labels at x=745.
                // Scale 168 turns model units into pixels, and odd columns use the slim model.
                pose.m_252880_(175 + i * 355, 220, 100); pose.m_85841_(168, 168, 168); pose.m_252781_(Axis.f_252436_.m_252977_(158));
                patient(pose, buffers, ticks[i], i % 2 == 1); buffers.m_109911_();
                gui.m_280056_(minecraft.f_91062_, labels[i], 35 + i * 355, 125, 0xFFB6CFA8, false);
                gui.m_280056_(minecraft.f_91062_, i == 0 ? "No icon. No warning. Still contagious." : i == 1 ? "Heavy steps. A brief loss of focus." : i == 2 ? "Pallor, mottling and brittle defences." : "Darkened tissue. A dangerous death.", 35 + i * 355, 495, 0xFF8A9B8F, false);
            }
            gui.m_280262_();
            PoseStack cloud = new PoseStack();
            // The negative y scale turns the cloud upright because this projection's y axis points
            // down. At 77 px per unit, the 3.6 radius spans about 277 px.
            cloud.m_252880_(320, 760, 100); cloud.m_85841_(77, -77, 77); cloud.m_252781_(Axis.f_252529_.m_252977_(30));
            // Mode 2 selects the mist branch of PathogenRenderers.draw, and a fixed time of 100
            // makes the frame repeatable.
            PathogenRenderers.draw(cloud, buffers.m_6299_(YakaTrailRenderType.LINE), 3.6f, 100, 2, 1);
            buffers.m_109911_();
            String[] icons = {"reservoir", "exhale", "smear", "scan", "distill", "withdraw", "airborne", "brewer"};
            for (int i = 0; i < icons.length; i++) {
                // Four columns 135 px apart and two rows 110 px apart: icon 5 lands at x=925,
                // y=730.
                int x = 790 + (i % 4) * 135, y = 620 + (i / 4) * 110;
                gui.m_280163_(new ResourceLocation("sbs", "textures/icon/pathogen/" + icons[i] + ".png"), x, y, 0, 0, 64, 64, 64, 64);
            }
            gui.m_280056_(minecraft.f_91062_, "THE BODY BECOMES ANOTHER VECTOR", 32, 572, 0xFFB6CFA8, false);
            gui.m_280056_(minecraft.f_91062_, "No block damage. Infectious mist and ash.", 32, 900, 0xFF8A9B8F, false);
            gui.m_280056_(minecraft.f_91062_, "A CURE WORTH TRADING", 790, 572, 0xFFB6CFA8, false);
            gui.m_280056_(minecraft.f_91062_, "Native skins, cloud geometry and pixel icons. Offline progress pauses; latent state stays on the server.", 32, 950, 0xFF6E8477, false);
            gui.m_280262_();
            // Reads the target's colour texture into the image and writes pathogen-preview.png
            // relative to the working directory; try-with-resources closes the image.
            try (NativeImage screenshot = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_()); screenshot.m_85045_(0, false); screenshot.m_85122_(); screenshot.m_85066_(Path.of("pathogen-preview.png"));
            }
            // blurCheck binds its own target and sets its own projection; this method's finally
            // undoes both.
            blurCheck();
            System.out.println("SKIPZ_PATHOGEN_GPU_PASS: Steve/Alex symptom skins, cubic necrotic mist, eight pixel icons and real post-processing blur");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Restores in reverse order: pops the model-view stack, restores projection and
            // sorting, frees this target, then binds the client's m_91385_() target again.
            model.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_(); minecraft.m_91385_().m_83947_(true);
        }
    }

    /**
     * Draws a checkerboard into a 96x64 target and runs the chain from PathogenClient.makeBlur
     * over it. It throws unless the summed contrast falls by more than 5 percent, and saves the
     * blurred result as pathogen-blur-check.png.
     */
    static void blurCheck() throws IOException {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = 96, height = 64;
        TextureTarget target = new TextureTarget(width, height, false, Minecraft.f_91002_);
        target.m_83931_(0, 0, 0, 1); target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -2000, 2000), VertexSorting.f_276633_);
        // Cells are 2 px. With even x and y, ((x+y)/2)%2 alternates: (0,0) is light, (2,0) dark
        // and (2,2) light again.
        GuiGraphics gui = new GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
        // High-frequency checkerboard; the blur pass must lower its contrast.
        for (int y = 0; y < height; y += 2) for (int x = 0; x < width; x += 2) gui.m_280509_(x, y, x + 2, y + 2, ((x + y) / 2) % 2 == 0 ? 0xFFEEEEEE : 0xFF111111);
        gui.m_280262_();
        // The chain is built on this same target, so it blurs the pixels just drawn; both images
        // and the chain close automatically.
        try (NativeImage before = new NativeImage(width, height, false); NativeImage after = new NativeImage(width, height, false); PostChain chain = PathogenClient.makeBlur(target)) {
            RenderSystem.bindTexture(target.m_83975_()); before.m_85045_(0, false);
            chain.m_110023_(0.1f);
            RenderSystem.bindTexture(target.m_83975_()); after.m_85045_(0, false);
            double contrastBefore = 0, contrastAfter = 0;
            // An 8-pixel border is left out so edge sampling does not count; the 80x48 interior is
            // 3840 pixels.
            for (int y = 8; y < height - 8; y++) for (int x = 8; x < width - 8; x++) {
                // The lowest byte is one colour channel. Light cells give |238-128|=110 and dark
                // cells |17-128|=111, so the unblurred board sums to about 3840×110.5 ≈ 424000.
                contrastBefore += Math.abs((before.m_84985_(x, y) & 255) - 128);
                contrastAfter += Math.abs((after.m_84985_(x, y) & 255) - 128);
            }
            // Passes only when contrast drops below 95 percent of the original, which for the sum
            // above means under about 403000.
            if (contrastAfter >= contrastBefore * 0.95) throw new IllegalStateException("Pathogen blur did not soften the actual framebuffer: " + contrastBefore + " -> " + contrastAfter);
            after.m_85122_(); after.m_85066_(Path.of("pathogen-blur-check.png"));
            System.out.println("SKIPZ_PATHOGEN_BLUR_PASS: framebuffer contrast " + contrastBefore + " -> " + contrastAfter);
        } finally { target.m_83930_(); }
    }
}
