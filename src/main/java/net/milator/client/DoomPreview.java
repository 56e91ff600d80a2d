/*
 * Checks the Doom assets and meshes, then renders preview images off-screen on a later client
 * tick. smoke checks the icon list, the icon and atlas sizes, and the vertex output of each rig
 * pose and effect kind, throwing IllegalStateException at the first failure, then sets pending.
 * tick waits for the END phase of a client tick with pending set and both readiness checks
 * passing, clears the flag, runs draw once and then calls m_91395_. draw renders into a 1600 by
 * 1120 target with its own projection, writes two plates and 32 animation frames as PNG files, and
 * restores the shared render state in a finally block.
 */
package net.milator.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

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
import net.milator.DoomNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class DoomPreview {
    /**
     * Set only at the end of a successful smoke run and cleared by tick before it draws, so draw
     * runs at most once for each call to smoke.
     */
    static boolean pending;

    /**
     * Runs three groups of checks in order: resource decoding, eight rig meshes, then thirteen
     * effect meshes. Any IOException is wrapped in IllegalStateException, so a failure stops
     * before pending is set.
     */
    public static void smoke() {
        Minecraft mc = Minecraft.m_91087_();
        try (InputStream resource = mc.m_91098_().m_215595_(new ResourceLocation("sbs", "ability_icons.json"));
             InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            JsonArray abilities = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("abilities");
            // The exact count is required, so one entry more or fewer than 463 fails here, before
            // any icon is opened.
            if (abilities.size() != 463) throw new IllegalStateException("463 icon definitions expected");
            for (JsonElement element : abilities) {
                try (InputStream stream = mc.m_91098_()
                        .m_215595_(new ResourceLocation(element.getAsJsonObject().get("icon").getAsString()));
                     NativeImage image = NativeImage.m_85058_(stream)) {
                    // Each entry's icon path is decoded in full, and the image is closed by the
                    // try block whether or not the size check throws.
                    if (image.m_84982_() != 16 || image.m_85084_() != 16) {
                        throw new IllegalStateException("Icon dimensions");
                    }
                }
            }
            for (ResourceLocation sheetIdentifier : new ResourceLocation[]{DoomClient.ARMOUR, DoomClient.GLOW}) {
                try (InputStream texture = mc.m_91098_().m_215595_(sheetIdentifier);
                     NativeImage image = NativeImage.m_85058_(texture)) {
                    if (image.m_84982_() != 256 || image.m_85084_() != 256) {
                        throw new IllegalStateException("Doom atlas");
                    }
                }
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        // Covers wide and slim arms, each with four variants, making eight meshes. The printed
        // summary names the variants in loop order: standing, casting (variant 1 raises both
        // arms), crouch (variant 2 sets the f_102817_ flag) and flight (variant 3).
        for (boolean slim : new boolean[]{false, true}) for (int variant = 0; variant < 4; variant++) {
            DoomRig rig = new DoomRig(slim);
            PlayerModel player = RogueClient.model(slim, 0.01F);
            player.f_102610_ = false;
            player.f_102817_ = variant == 2;
            if (variant == 1) {
                player.f_102811_.f_104203_ = -1.4F;
                player.f_102812_.f_104203_ = -1.1F;
            }
            // The second argument is 0, 17, 34 or 51. The float and boolean that follow are set
            // only for variant 3, and the last float only for variant 1.
            rig.copy(player, variant * 17, variant == 3 ? 1F : 0F, variant == 3, variant == 1 ? 1F : 0F);
            BufferBuilder buffer = new BufferBuilder(1 << 18);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
            rig.m_7695_(new PoseStack(), buffer, 0xF000F0, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
            BufferBuilder.RenderedBuffer mesh = buffer.m_231175_();
            // A floor of 2400 vertices rejects a rig that has lost armour or cape parts. The mesh
            // is released on success; on failure the exception leaves it unreleased.
            if (mesh.m_231198_().f_85734_() < 2400) throw new IllegalStateException("Missing Doom armour/cape anatomy");
            mesh.m_231200_();
        }
        for (int kind = 0; kind < 13; kind++) {
            BufferBuilder trail = new BufferBuilder(1 << 16);
            trail.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            // Every kind from 0 to 12 runs from the origin to (4, 1, 0) with scale 9. Kind 4 gets
            // age 40, matching the aegis drawn in draw; all the others get 30.
            DoomClient.geometry(new PoseStack(), trail, new DoomNetwork.Fx(UUID.randomUUID(), kind, Vec3.f_82478_, new Vec3(4, 1, 0), kind == 4 ? 40 : 30), new Vec3(0, 0, 8), 9F);
            BufferBuilder.RenderedBuffer mesh = trail.m_231175_();
            if (mesh.m_231198_().f_85734_() < 4) throw new IllegalStateException("Empty Doom effect " + kind);
            mesh.m_231200_();
        }
        System.out.println("SKIPZ_DOOM_CLIENT_PASS: 463 icon decodes, wide/slim standing/casting/crouch/flight meshes, both atlases and thirteen effect types");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.END && pending && mc.m_91265_() == null && GameRenderer.m_172811_() != null) {
            pending = false;
            draw();
            mc.m_91395_();
        }
    }

    /**
     * Poses a fresh model and passes it to DoomClient.attire with a new DoomRig. Cast sets both
     * arms' f_104203_ and f_104205_ values; flight runs afterwards and overwrites both arms'
     * f_104203_ with 0.30.
     */
    static void player(PoseStack pose, MultiBufferSource buffers, boolean slim, float age, boolean flight, boolean cast) {
        PlayerModel model = RogueClient.model(slim, 0.01F);
        model.f_102610_ = false;
        if (cast) {
            model.f_102812_.f_104203_ = -1.35F;
            model.f_102811_.f_104203_ = -1.30F;
            model.f_102812_.f_104205_ = 0.14F;
            model.f_102811_.f_104205_ = -0.14F;
        }
        if (flight) {
            model.f_102811_.f_104203_ = model.f_102812_.f_104203_ = 0.30F;
            model.f_102814_.f_104203_ = 0.25F;
            model.f_102813_.f_104203_ = 0.40F;
        }
        // The fourth float is 1 for flight, otherwise 0.30 when casting and 0 when standing. The
        // last float is 1 only when casting.
        DoomClient.attire(model, new DoomRig(slim), pose, buffers, 0xF000F0, age, flight ? 1F : cast ? 0.30F : 0F, flight, cast ? 1F : 0F);
    }

    /**
     * Each call builds its own Fx with a random UUID and ends the batch straight away, so the
     * lines do not mix with what the caller draws next.
     */
    static void fx(PoseStack pose, MultiBufferSource.BufferSource buffers, int kind, Vec3 from, Vec3 to, int age, float scale) {
        VertexConsumer line = buffers.m_6299_(YakaTrailRenderType.LINE);
        DoomClient.geometry(pose, line, new DoomNetwork.Fx(UUID.randomUUID(), kind, from, to, age), new Vec3(0, 0, 8), scale);
        buffers.m_109911_();
    }

    static void draw() {
        Minecraft mc = Minecraft.m_91087_();
        // Every plate and frame in this method reuses this one target, so each new plate must
        // clear it before drawing.
        TextureTarget target = new TextureTarget(1600, 1120, true, Minecraft.f_91002_);
        target.m_83931_(0.035F, 0.045F, 0.040F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied because the live matrix is replaced below; the copy and the
        // sorting are put back in the finally block.
        Matrix4f restored = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The pushed entry is popped in the finally block, so the model-view stack keeps its depth
        // even if a check throws.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // With bottom at 1120 and top at 0, y grows downward in pixels, which matches the GUI
            // text coordinates used for the labels.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, 1600F, 1120F, 0F, -3000F, 3000F), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(mc, buffers);
            graphics.m_280056_(mc.f_91062_, "DOCTOR DOOM / THE ARMOURED SOVEREIGN", 28, 24, 0xFFE7DDAF, false);
            graphics.m_280056_(mc.f_91062_, "Classic comic armour / forged faceplate / articulated green cape / 0.60.0", 28, 46, 0xFF9CBBA5, false);
            graphics.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.3F, 1F, 1F).normalize(), new Vector3f(-0.4F, 0.6F, 1F).normalize());
            // The five figures sit 315 pixels apart, at x = 145, 460, 775, 1090 and 1405. Each
            // label starts 100 pixels to the left of its figure.
            for (int i = 0; i < 5; i++) {
                PoseStack pose = new PoseStack();
                pose.m_252880_(145 + i * 315, 170, 200);
                pose.m_85841_(128, 128, 128);
                // The yaw is 180 degrees for the front views, except 115 for the profile (i = 2)
                // and 15 for the cape view (i = 3).
                pose.m_252781_(Axis.f_252436_.m_252977_(i == 2 ? 115F : i == 3 ? 15F : 180F));
                // Slim arms for i = 1 and 3. Age runs from 30 to 74 in steps of 11. Flight applies
                // only at i = 3 and casting only at i = 4, matching the label array.
                player(pose, buffers, i % 2 == 1, 30 + i * 11, i == 3, i == 4);
                buffers.m_109911_();
                graphics.m_280056_(mc.f_91062_, new String[]{"STEVE / FRONT", "ALEX / FRONT", "MASK / PROFILE", "CAPE / FLIGHT", "DOOMBOT / CAST"}[i], 45 + i * 315, 390, 0xFFC5D4C5, false);
            }

            PoseStack maskPreview = new PoseStack();
            maskPreview.m_252880_(190, 690, 200);
            maskPreview.m_85841_(260, 260, 260);
            maskPreview.m_252781_(Axis.f_252436_.m_252977_(180));
            DoomRig maskRig = new DoomRig(false);
            ModelPart bodyPart = maskRig.f_102810_;
            ModelPart leftArmPart = maskRig.f_102812_;
            ModelPart rightArmPart = maskRig.f_102811_;
            ModelPart leftLegPart = maskRig.f_102814_;
            // Hiding every limb and the body leaves only f_102808_ and its children, which are
            // then drawn on their own at scale 260.
            maskRig.f_102813_.f_104207_ = false;
            leftLegPart.f_104207_ = false;
            rightArmPart.f_104207_ = false;
            leftArmPart.f_104207_ = false;
            bodyPart.f_104207_ = false;
            maskRig.f_102808_.m_104301_(maskPreview,
                    buffers.m_6299_(RenderType.m_110458_(DoomClient.ARMOUR)), 0xF000F0, OverlayTexture.f_118083_);
            buffers.m_109911_();
            graphics.m_280056_(mc.f_91062_, "RIVETED MASK / SILVER, NOT GLOWING EYES", 28, 725, 0xFFA9C2AF, false);

            String[] icons = {"sovereign", "blast", "sorcery", "aegis", "flight", "edict", "doombot", "orders", "mark", "decoy", "siphon", "recall", "repair", "seven_suns", "capacitors", "armour", "mastery", "legion"};
            for (int i = 0; i < icons.length; i++) {
                // Nine icons per row: i = 10 gives x = 420 + 1 * 128 = 548 and y = 455 + 112 =
                // 567.
                int x = 420 + i % 9 * 128, y = 455 + i / 9 * 112;
                graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/doctor_doom/" + icons[i] + ".png"), x, y, 0F, 0F, 40, 40, 40, 40);
                graphics.m_280056_(mc.f_91062_, icons[i], x, y + 50, 0xFFB8CFBB, false);
            }
            graphics.m_280056_(mc.f_91062_, "SCIENCE AND SORCERY / INDEPENDENT RESERVES", 420, 708, 0xFFDFD6A0, false);
            graphics.m_280262_();

            PoseStack gauntlet = new PoseStack();
            gauntlet.m_252880_(55, 820, 100);
            // The negative y scale flips effect space upward on screen. An effect point at y = 1
            // lands at 820 - 100 = 720.
            gauntlet.m_85841_(100, -100, 100);
            fx(gauntlet, buffers, 1, Vec3.f_82478_, new Vec3(5.5, 0.1, 0), 30, 8);
            graphics.m_280056_(mc.f_91062_, "GAUNTLET DISCHARGE", 30, 875, 0xFF9DB9A4, false);
            graphics.m_280262_();

            PoseStack field = new PoseStack();
            field.m_252880_(800, 930, 100);
            field.m_85841_(95, -95, 95);
            DoomClient.forcefield(field, buffers.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_, new Vec3(0, 0, 8), 30F, 1F);
            buffers.m_109911_();

            PoseStack aegis = new PoseStack();
            aegis.m_252880_(1320, 900, 100);
            aegis.m_85841_(110, -110, 110);
            fx(aegis, buffers, 4, Vec3.f_82478_, Vec3.f_82478_, 40, 18);
            graphics.m_280056_(mc.f_91062_, "AEGIS / PAID ENERGY FIELD", 680, 1060, 0xFFB7C6AE, false);
            graphics.m_280056_(mc.f_91062_, "SEVEN SUNS OF CINNIBUS", 1170, 1060, 0xFFD2C17F, false);
            graphics.m_280056_(mc.f_91062_, "Native Minecraft model and spell preview. No station or placeable reactor. Not a live gameplay screenshot.", 28, 1094, 0xFF728E7C, false);
            graphics.m_280262_();

            // Pixels are read back from the target's texture into a same-sized image, which the
            // try block closes after the checks and the save.
            try (NativeImage capture = new NativeImage(1600, 1120, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                capture.m_85045_(0, false);
                capture.m_85122_();
                int silver = 0, emerald = 0;
                // The scan covers only the figure, mask and icon band: y from 100 to 699 and x
                // from 30 to 1569.
                for (int y = 100; y < 700; y++) for (int x = 30; x < 1570; x++) {
                    // The channels are taken from the low byte upward as blue, green, red. A pixel
                    // with all three channels at 180 counts as silver. A pixel with green 120,
                    // blue 60 and red 80 counts as emerald, because 120 > 90, 120 > 104 and 120 >
                    // 35.
                    int color = capture.m_84985_(x, y), blue = color & 255, green = color >> 8 & 255, red = color >> 16 & 255;
                    if (blue > 90 && green > 95 && red > 90 && Math.abs(blue - green) < 35) silver++;
                    if (green > blue * 1.5 && green > red * 1.3 && green > 35) emerald++;
                }
                // The check comes before the save, so a plate with too few silver or green pixels
                // never reaches the PNG file.
                if (silver < 3500 || emerald < 3500) throw new IllegalStateException("Missing Doom armour/cape pixels: " + silver + " / " + emerald);
                capture.m_85066_(Path.of("doctor-doom-preview.png"));
                System.out.println("SKIPZ_DOOM_GPU_PASS: Steve/Alex armour, mask closeup, cape flight, casting, 18 icons and spell meshes; "
                        + silver + " silver / " + emerald + " green pixels");
            }

            // Second plate: faceplate close-ups from several angles.
            target.m_83954_(Minecraft.f_91002_);
            // The clear colour is not set again here, so this plate keeps the one set at the start
            // of draw.
            target.m_83947_(true);
            graphics.m_280056_(mc.f_91062_, "DOCTOR DOOM / FORGED FACEPLATE / 0.60.0", 36, 30, 0xFFE7DDAF, false);
            graphics.m_280056_(mc.f_91062_, "Faceted forehead / open eye sockets / tapered nose / recessed cheek channels / compact breathing vent", 36, 54, 0xFF9CBBA5, false);
            graphics.m_280262_();
            for (int i = 0; i < 5; i++) {
                PoseStack pose = new PoseStack();
                boolean front = i < 3;
                // The three front views sit at x = 270, 795 and 1320, y = 510, scale 640. The last
                // two sit at x = 550 and 1070, y = 1050, scale 500.
                pose.m_252880_(front ? 270 + i * 525 : 550 + (i - 3) * 520, front ? 510 : 1050, 200);
                pose.m_85841_(front ? 640 : 500, front ? 640 : 500, front ? 640 : 500);
                pose.m_252781_(Axis.f_252436_.m_252977_(new float[]{180F, 145F, 100F, 180F, 145F}[i]));
                DoomRig plateRig = new DoomRig(i == 3);
                // Only the two lower views hide the cowl child, leaving the faceplate alone. Only
                // i = 3 uses the slim rig.
                if (!front) plateRig.f_102808_.m_171324_("cowl").f_104207_ = false;
                plateRig.f_102808_.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(DoomClient.ARMOUR)), 0xF000F0, OverlayTexture.f_118083_);
                buffers.m_109911_();
                graphics.m_280056_(mc.f_91062_, new String[]{"STEVE / FRONT", "THREE QUARTER", "PROFILE / NOSE AND CHEEKS", "ALEX / FACEPLATE ONLY", "SILVER FACETS / NO GLOWING EYES"}[i], front ? 100 + i * 525 : 370 + (i - 3) * 520, front ? 555 : 1080, 0xFFB8CFBB, false);
                graphics.m_280262_();
            }
            try (NativeImage mask = new NativeImage(1600, 1120, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                mask.m_85045_(0, false);
                mask.m_85122_();
                mask.m_85066_(Path.of("doom-mask-preview.png"));
            }
            System.out.println("SKIPZ_DOOM_MASK_PASS: exact native faceplate front, three-quarter, profile and Alex captures");

            // The shared target is handed on for the effects captures, which is why the animation
            // loop below sets its clear colour again.
            DoomEffectsPreview.capture(target);

            // 32 frames with age i * 2, running 0 to 62. Figure 0 flies at 20 degrees, figure 1
            // stands slim at 145, and figure 2 casts at 220.
            for (int i = 0; i < 32; i++) {
                target.m_83931_(0.035F, 0.045F, 0.040F, 1F);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                for (int j = 0; j < 3; j++) {
                    PoseStack pose = new PoseStack();
                    pose.m_252880_(300 + j * 500, 280, 200);
                    pose.m_85841_(235, 235, 235);
                    pose.m_252781_(Axis.f_252436_.m_252977_(j == 0 ? 20F : j == 1 ? 145F : 220F));
                    player(pose, buffers, j % 2 == 1, i * 2, j == 0, j == 2);
                    buffers.m_109911_();
                }
                try (NativeImage image = new NativeImage(1600, 1120, false)) {
                    RenderSystem.bindTexture(target.m_83975_());
                    image.m_85045_(0, false);
                    image.m_85122_();
                    Path directory = Path.of("doom-animation");
                    Files.createDirectories(directory);
                    // The two-digit names run from 00.png to 31.png, so they sort in frame order.
                    // createDirectories does nothing when the folder already exists.
                    image.m_85066_(directory.resolve(String.format("%02d.png", i)));
                }
            }
            System.out.println("SKIPZ_DOOM_ANIMATION_PASS: 32 native standing/casting/flight cape articulation frames");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        } finally {
            // Runs on success or on any exception. It pops the model-view entry, puts the saved
            // projection and sorting back, calls m_83930_ on the off-screen target and binds the
            // client's main target again.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(restored, sorting);
            target.m_83930_();
            mc.m_91385_().m_83947_(true);
        }
    }
}
