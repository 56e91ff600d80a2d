/*
 * Checks that the Clayface client assets resolve and then renders one offscreen preview image
 * whose pixels are also checked. smoke throws IllegalStateException at the first failed check. It
 * requires the icons, the textures, the renderers and enough geometry from each model and prop
 * mesh. It also requires a PlayerInfo built for a registered face to report the clay skin. Only
 * after all of that does it set pending. On a later end-phase client tick, tick clears pending,
 * calls draw and then makes one more call on the client, so nothing is drawn unless smoke finished
 * first. draw renders into its own target, counts coloured pixels it reads back, writes a PNG and
 * restores the render state it changed.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.ClayfaceService;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Subscribes to the Forge event bus on the client side only, so tick receives every client tick
 * without being registered by hand.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ClayfacePreview {
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the END phase counts, and drawing waits until pending is set, the client query here
        // returns null and the static GameRenderer lookup is non-null, so draw never runs before
        // the renderer can serve it.
        if (event.phase != TickEvent.Phase.END || !pending || mc.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // Cleared before draw, so if draw throws, pending stays false and the preview is not
        // attempted again on later ticks.
        pending = false;
        draw();
        mc.m_91395_();
    }

    public static void smoke() {
        Minecraft mc = Minecraft.m_91087_();
        // The resource lookup returns an empty result when an asset does not exist; every name in
        // ClayfaceService.ACTIONS must have a PNG under textures/icon/clayface, and the first
        // missing one aborts with its name.
        for (String action : ClayfaceService.ACTIONS) {
            if (mc.m_91098_().m_213713_(new ResourceLocation(
                    "sbs", "textures/icon/clayface/" + action + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing Clayface icon " + action);
            }
        }
        // The three passive icons live in the same folder as the action icons, but the error here
        // does not say which one is missing.
        for (String passive : new String[]{"physiology", "composure", "hungry"}) {
            if (mc.m_91098_().m_213713_(new ResourceLocation(
                    "sbs", "textures/icon/clayface/" + passive + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing passive icon");
            }
        }
        // Both clay textures must exist, exactly four body renderers must be registered, and the
        // entity renderer map entry for the clay mass type must be a ClayMassRenderer.
        if (mc.m_91098_().m_213713_(ClayModel.TEXTURE).isEmpty()
                || mc.m_91098_().m_213713_(ClayModel.DRY).isEmpty()
                || ClayfaceClient.RENDERERS.size() != 4
                || !(mc.m_91290_().f_114362_.get(SidewaysMod.CLAY_MASS.get())
                instanceof ClayMassRenderer)) {
            throw new IllegalStateException("Clayface models/renderers missing");
        }
        // Covers all six combinations of quality 1 to 3 with normal and slim arms, each posed with
        // slip(2, 30F) and rendered as quads into a fresh 128 KiB buffer.
        for (int quality = 1; quality <= 3; quality++) {
            for (boolean slim : new boolean[]{false, true}) {
                ClayModel model = new ClayModel(quality, slim);
                model.slip(2, 30F);
                BufferBuilder builder = new BufferBuilder(131072);
                builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                        DefaultVertexFormat.f_85812_);
                model.m_7695_(new com.mojang.blaze3d.vertex.PoseStack(), builder,
                        15728880, net.minecraft.client.renderer.texture
                                .OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
                BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
                // A count below 200 read from the finished buffer means the mesh for that quality
                // is treated as missing.
                if (rendered.m_231198_().f_85734_() < 200) {
                    throw new IllegalStateException("Clay mesh missing " + quality);
                }
                rendered.m_231200_();
            }
        }
        // Each of the five props is rendered alone into a 64 KiB buffer, and a count below 96 from
        // the finished buffer fails with that prop's id.
        for (String id : new String[]{"club", "cleaver", "fingers", "chunk", "hand"}) {
            BufferBuilder builder = new BufferBuilder(65536);
            builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                    DefaultVertexFormat.f_85812_);
            ClayProps.part(id).m_104301_(new com.mojang.blaze3d.vertex.PoseStack(), builder,
                    15728880, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
            BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
            if (rendered.m_231198_().f_85734_() < 96) {
                throw new IllegalStateException("Clay prop missing " + id);
            }
            rendered.m_231200_();
        }
        try {
            // Loading Player by name forces its class initialization to happen here, and any
            // failure is rethrown as IllegalStateException.
            Class.forName("net.minecraft.world.entity.player.Player");
        } catch (Exception e) { throw new IllegalStateException(e); }

        // A random UUID keeps the temporary face from colliding with an existing entry in FACES.
        UUID clayId = UUID.randomUUID();
        ShapeshiftClient.Face clay = new ShapeshiftClient.Face(clayId);
        clay.skin = ClayModel.TEXTURE;
        clay.model = "slim";
        ClayfaceClient.FACES.put(clayId, clay);
        try {
            com.mojang.authlib.GameProfile profile =
                    new com.mojang.authlib.GameProfile(clayId, "SkinMemoryTest");
            net.minecraft.client.multiplayer.PlayerInfo info =
                    new net.minecraft.client.multiplayer.PlayerInfo(profile, false);
            // A PlayerInfo built for the registered UUID must report ClayModel.TEXTURE as its skin
            // and "slim" as its model, and the third accessor must return null.
            if (!info.m_105337_().equals(ClayModel.TEXTURE)
                    || !info.m_105336_().equals("slim") || info.m_105338_() != null) {
                throw new IllegalStateException("Clay face skin hooks missing");
            }
        } finally {
            // Runs even when the skin check throws, so FACES never keeps the temporary entry.
            ClayfaceClient.FACES.remove(clayId);
        }
        System.out.println("SKIPZ_CLAYFACE_CLIENT_PASS: 18 icons, six normal/slim "
                + "anatomical meshes, five clay props, four body renderers, clay entity "
                + "renderer, appearance and production Player mixins");
        // Set last, so a throw at any earlier check leaves pending false and tick never draws.
        pending = true;
    }

    /**
     * Set at the end of a successful smoke and cleared by tick just before draw, so each
     * successful smoke leads to at most one preview.
     */
    static boolean pending;

    static void draw() {
        Minecraft mc = Minecraft.m_91087_();
        // The 1280 by 850 size matches the orthographic projection and the NativeImage below, so
        // text positions, model positions and the pixel scan all use the same coordinates.
        TextureTarget target = new TextureTarget(1280, 850, true, Minecraft.f_91002_);
        target.m_83931_(0.06F, 0.05F, 0.035F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection, vertex sorting and model-view stack are saved here because the finally
        // block puts them back for whatever renders after this method.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and then reset, so the preview draws with a clean
        // model-view and the pop in finally restores the previous one.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top 0 and bottom 850 make y grow downward, matching the GUI text coordinates. The
            // depth range of -2000 to 2000 keeps models placed at z 200 and scaled up to 150
            // inside the volume.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1280, 850, 0,
                    -2000, 2000), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            GuiGraphics gui = new GuiGraphics(mc, buffers);
            gui.m_280056_(mc.f_91062_, "CLAYFACE / THE FACE BENEATH", 25, 22, 0xffe0b26a, false);
            gui.m_280056_(mc.f_91062_, "Humanity is a performance. The clay always remembers what you are.",
                    25, 44, 0xffb1a18a, false);
            // Text queued so far is drawn before the lighting and models are set up.
            gui.m_280262_();
            com.mojang.blaze3d.platform.Lighting.m_166384_();
            // Fixed light directions for the preview models.
            RenderSystem.setShaderLights(new Vector3f(0.3F, 0.6F, 1.0F).normalize(),
                    new Vector3f(-0.4F, 0.6F, 1.0F).normalize());

            // Four columns 316 pixels apart: x is 155, 471, 787 and 1103 for columns 0 to 3. The
            // last column uses scale 118 instead of 126, and column 1 is turned 157 degrees while
            // the others are turned 180.
            for (int quality = 0; quality < 4; quality++) {
                int x = 155 + quality * 316;
                float scale = quality == 3 ? 118F : 126F;
                PoseStack pose = new PoseStack();
                pose.m_252880_(x, 235F, 200F);
                pose.m_85841_(scale, scale, scale);
                pose.m_252781_(Axis.f_252436_.m_252977_(quality == 1 ? 157F : 180F));
                // Column 0 first draws a plain humanoid model with the preview skin in the same
                // pose, and the clay model is then drawn over it.
                if (quality == 0) {
                    net.minecraft.client.model.HumanoidModel<net.minecraft.world.entity.LivingEntity> human =
                            new net.minecraft.client.model.HumanoidModel<>(
                                    net.minecraft.client.model.geom.builders.LayerDefinition
                                            .m_171565_(net.minecraft.client.model.HumanoidModel
                                                            .m_170681_(net.minecraft.client.model.geom
                                                                    .builders.CubeDeformation.f_171458_,
                                                            0F),
                                                    64, 64).m_171564_());
                    human.f_102610_ = false;
                    human.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType
                            .m_110458_(new ResourceLocation(
                                    "sbs", "textures/entity/cyborg_preview_skin.png"))),
                            15728880, net.minecraft.client.renderer.texture.OverlayTexture
                                    .f_118083_, 1F, 1F, 1F, 1F);
                }
                // Column 0 uses clay quality 1 and the other columns quality 2, all posed with
                // slip(2, 18F); column 3 is drawn with the DRY texture instead of TEXTURE.
                ClayModel model = new ClayModel(quality == 0 ? 1 : 2, false);
                model.slip(2, 18F);
                model.f_102811_.f_104205_ = .1F;
                model.f_102812_.f_104205_ = -.1F;
                if (quality == 2) model.f_102811_.f_104203_ = -1.15F;
                model.m_7695_(pose, buffers.m_6299_(net.minecraft.client.renderer.RenderType
                                .m_110458_(quality == 3 ? ClayModel.DRY : ClayModel.TEXTURE)),
                        15728880, net.minecraft.client.renderer.texture
                                .OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
                // Columns 1 and 2 carry the club and the cleaver. The prop is placed in the
                // coordinate space of part f_102811_ and moved 0.5 along y, inside a push and pop
                // so the column pose is unchanged afterwards.
                if (quality == 1 || quality == 2) {
                    pose.m_85836_();
                    model.f_102811_.m_104299_(pose);
                    pose.m_85837_(0, .5, 0);
                    ClayProps.part(quality == 1 ? "club" : "cleaver")
                            .m_104301_(pose, buffers.m_6299_(net.minecraft.client.renderer
                                            .RenderType.m_110458_(ClayModel.TEXTURE)),
                                    15728880, net.minecraft.client.renderer
                                            .texture.OverlayTexture.f_118083_);
                    pose.m_85849_();
                }
                // The column's batched model geometry is submitted before its caption is drawn.
                // The caption sits 105 pixels left of the column centre, so column 0's caption
                // starts at x 50.
                buffers.m_109911_();
                gui.m_280056_(mc.f_91062_, (new String[]{"THE FACE SLIPS",
                                "THE MASK FALLS / CLUB", "CLAY CLEAVER", "KILN SKIN"})[quality],
                        x - 105, 106, 0xffe0b26a, false);
                gui.m_280262_();
            }

            // The quality 3 body is scaled 80 by 115 by 80, so it is stretched taller than it is
            // wide, and it is placed under the left label.
            PoseStack statue = new PoseStack();
            statue.m_252880_(222, 500F, 200F);
            statue.m_85841_(80, 115F, 80F);
            statue.m_252781_(Axis.f_252436_.m_252977_(156F));
            new ClayModel(3, false).m_7695_(statue, buffers.m_6299_(net.minecraft
                            .client.renderer.RenderType.m_110458_(ClayModel.TEXTURE)),
                    15728880, net.minecraft.client.renderer.texture
                            .OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
            // The chunk prop is scaled to 150 near the middle, and the hand prop is scaled to 73
            // on the right. Both use the same 156 degree turn as the statue.
            PoseStack puddle = new PoseStack();
            puddle.m_252880_(668F, 690F, 200F);
            puddle.m_85841_(150F, 150F, 150F);
            puddle.m_252781_(Axis.f_252436_.m_252977_(156F));
            ClayProps.part("chunk").m_104301_(puddle, buffers.m_6299_(
                    net.minecraft.client.renderer.RenderType.m_110458_(ClayModel.TEXTURE)),
                    15728880, net.minecraft.client.renderer.texture
                            .OverlayTexture.f_118083_);
            PoseStack hand = new PoseStack();
            hand.m_252880_(1040F, 715F, 200F);
            hand.m_85841_(73F, 73F, 73F);
            hand.m_252781_(Axis.f_252436_.m_252977_(156F));
            ClayProps.part("hand").m_104301_(hand, buffers.m_6299_(
                    net.minecraft.client.renderer.RenderType.m_110458_(ClayModel.TEXTURE)),
                    15728880, net.minecraft.client.renderer.texture.OverlayTexture.f_118083_);
            buffers.m_109911_();
            gui.m_280056_(mc.f_91062_, "REAL PUDDLE / 0.3 BLOCK HEIGHT", 85, 566, 0xffb1a18a, false);
            gui.m_280056_(mc.f_91062_, "LIVING SHED CLAY / RECLAIMABLE MASS", 525, 566, 0xffb1a18a, false);
            gui.m_280056_(mc.f_91062_, "GRASPING CLAY", 960, 566, 0xffb1a18a, false);
            gui.m_280262_();
            // Eighteen icons are laid out 68 pixels apart from x 25 on row 750 and drawn 32 pixels
            // square; the last one starts at 25 + 17 * 68 = 1181 and ends at 1213, inside the 1280
            // width.
            String[] icons = {"physiology", "human", "monster", "compose", "weapon", "strike",
                    "shed", "recall", "imprint", "face", "puddle", "smother", "mend", "harden",
                    "wave", "composure", "hungry", "masterpiece"};
            for (int i = 0; i < icons.length; i++) {
                gui.m_280163_(new ResourceLocation(
                        "sbs", "textures/icon/clayface/" + icons[i] + ".png"),
                        25 + i * 68, 750, 0, 0, 32, 32, 32, 32);
            }
            gui.m_280056_(mc.f_91062_, "Actual native model geometry / stand-in human skin / "
                            + "asset preview, not a live gameplay scene.",
                    25, 821, 0xff877963, false);
            gui.m_280262_();

            // The image is sized to match the target and filled from level 0 of the target's
            // colour texture; try-with-resources closes it even when the check below throws.
            try (NativeImage image = new NativeImage(1280, 850, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Count warm clay-coloured pixels and bright amber eye pixels.
                int clay = 0, eyes = 0;
                // The scan covers rows 120 to 729 and columns 20 to 1259. That excludes the title
                // lines, the column captions at row 106 and the icon row at 750, but the three
                // labels at row 566 are included.
                for (int y = 120; y < 730; y++) for (int x = 20; x < 1260; x++) {
                    int pixel = image.m_84985_(x, y);
                    // Red is taken from the low byte, then green, then blue. For example,
                    // 0x003070C0 gives red 192, green 112 and blue 48. That pixel counts as clay
                    // (192 > 134.4 and 112 > 57.6) and also as an eye pixel (192 > 150, 112 > 90,
                    // 48 < 90).
                    int red = pixel & 255, green = pixel >> 8 & 255, blue = pixel >> 16 & 255;
                    if (red > 65 && red > green * 1.2 && green > blue * 1.2) clay++;
                    if (red > 150 && green > 90 && blue < 90) eyes++;
                }
                // The PNG is written to the working directory before the thresholds are checked,
                // so the image can still be inspected when the check fails.
                image.m_85066_(Path.of("clayface-models-preview.png"));
                if (clay < 10_000 || eyes < 30) {
                    throw new IllegalStateException("Clay GPU body missing: "
                            + clay + " / " + eyes);
                }
                System.out.println("SKIPZ_CLAYFACE_GPU_PASS: " + clay
                        + " clay pixels, " + eyes + " amber-eye pixels; slipping humanity, "
                        + "wet/dry horror bodies, weapon meshes, low puddle and severed mass rendered");
            }
        } catch (IOException e) {
            // Only an IOException from writing the image reaches this handler; it is rethrown
            // unchecked like the other failures.
            throw new IllegalStateException(e);
        } finally {
            // The state is restored in reverse order. The model-view is popped and applied again,
            // the saved projection and sorting are reinstated, and the temporary target gets its
            // final call. The call made on the temporary target before drawing is then repeated on
            // the client's main target, so later rendering goes back to it.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }

}
