/*
 * Checks the packaged Showtime assets, then renders a one-time preview image and closes the
 * client. `smoke` reads the ability list and overlay textures and checks their sizes, builds ten
 * effect meshes, and sets `pending`. `tick` waits for a client tick end where `pending` is set,
 * the check at 98 finds null, and shaders exist, then calls `draw` once. `draw` renders player
 * models, icons, captions and effect geometry into an off-screen 1440×1000 target and saves it as
 * a PNG. Any failed check or IO error becomes an IllegalStateException.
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
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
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
import net.milator.ShowtimeNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Development preview. Checks the ability icons, overlay atlases and effect meshes, then renders
 * player models and Showtime geometry into one PNG and stops the client.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class ShowtimePreview {
    /**
     * Set only by `smoke` after every check passes and cleared by `tick` before drawing, so at
     * most one preview is drawn per successful `smoke` call.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        try (InputStream input = minecraft.m_91098_().m_215595_(new ResourceLocation("sbs", "ability_icons.json"));
             InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonArray abilities = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("abilities");
            // The list must hold exactly 432 entries; a shorter or longer list fails before any
            // icon is read.
            if (abilities.size() != 432) {
                throw new IllegalStateException("Missing ability definitions");
            }
            for (JsonElement element : abilities) {
                // Each entry's `icon` string is used as a full resource location, namespace
                // included, and must decode to a 16×16 image; the try-with-resources closes both
                // stream and image even when the size check throws.
                try (InputStream icon = minecraft.m_91098_().m_215595_(new ResourceLocation(element.getAsJsonObject().get("icon").getAsString()));
                     NativeImage image = NativeImage.m_85058_(icon)) {
                    if (image.m_84982_() != 16 || image.m_85084_() != 16) {
                        throw new IllegalStateException("Icon dimensions");
                    }
                }
            }
            // The three overlay textures must each be 64×64.
            for (String texture : new String[] {"dazzler_prisms", "dazzler_prisms_glow", "domino_eye"}) {
                try (InputStream stream = minecraft.m_91098_()
                        .m_215595_(new ResourceLocation("sbs", "textures/entity/" + texture + ".png"));
                     NativeImage image = NativeImage.m_85058_(stream)) {
                    if (image.m_84982_() != 64 || image.m_85084_() != 64) {
                        throw new IllegalStateException("Overlay atlas");
                    }
                }
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        // Builds one mesh for each of the ten index values 0 to 9, each with a fresh UUID, the
        // same positions and the value 8.
        for (int started = 0; started < 10; started++) {
            BufferBuilder builder = new BufferBuilder(65_536);
            builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            ShowtimeClient.geometry(new PoseStack(), builder, new ShowtimeNetwork.Frame(UUID.randomUUID(), started,
                    Vec3.f_82478_, new Vec3(3, 1, 0), 24, 0xff83ce), new Vec3(0, 0, 8), 8);
            BufferBuilder.RenderedBuffer mesh = builder.m_231175_();
            // In QUADS mode fewer than 4 vertices means not even one quad was produced, so the
            // effect for that index counts as empty.
            if (mesh.m_231198_().f_85734_() < 4) {
                throw new IllegalStateException("Empty Showtime effect " + started);
            }
            mesh.m_231200_();
        }
        System.out.println("SKIPZ_SHOWTIME_CLIENT_PASS: 432 icon decodes, three fitted atlases, ten native effect meshes");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Draw once loading has finished and the shaders exist, then shut the client down.
        if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            // `pending` is cleared before `draw` runs, so an exception thrown while drawing is not
            // retried on every following tick.
            pending = false;
            draw();
            minecraft.m_91395_();
        }
    }

    /**
     * Draws one player model with the skin that matches its arm type, then the Showtime attire on
     * top with the same pose and buffers.
     */
    static void player(PoseStack pose, MultiBufferSource sources, boolean slim, boolean outer) {
        PlayerModel model = RogueClient.model(slim, 0.01F);
        model.f_102610_ = false;
        // The two parts get opposite values, +0.07 and -0.07, so the pose is mirrored.
        model.f_102812_.f_104205_ = 0.07F;
        model.f_102811_.f_104205_ = -0.07F;
        model.m_7695_(pose, sources.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft",
                slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))), 0xf000f0,
                OverlayTexture.f_118083_, 1, 1, 1, 1);
        // `outer` and `!outer` make exactly one of the two flags true, so each call draws one of
        // the two attire variants.
        ShowtimeClient.attire(model, ShowtimeClient.model(slim), ShowtimeClient.model(false), pose, sources, 0xf000f0,
                outer, !outer, 12);
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The target size matches the NativeImage at 197 and the orthographic projection at 130,
        // so screen units map one-to-one to saved pixels.
        TextureTarget target = new TextureTarget(1_440, 1_000, true, Minecraft.f_91002_);
        target.m_83931_(0.045F, 0.045F, 0.07F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied with JOML's copy constructor so the saved matrix stays
        // unchanged after `setProjectionMatrix` replaces the current one; the `finally` block puts
        // it back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view entry pushed here is popped in `finally`, keeping the shared stack
        // balanced even if drawing fails.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The y range runs from 1000 down to 0, so y grows downward as in screen coordinates.
            // The depth range of -2000 to 2000 holds the z = 100 offsets used below after scaling.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1_440, 1_000, 0, -2_000, 2_000), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource sources = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, sources);
            graphics.m_280056_(minecraft.f_91062_, "DAZZLER / MAKE SOME NOISE", 32, 28, 0xffffa3da, false);
            graphics.m_280056_(minecraft.f_91062_, "DOMINO / WHAT ARE THE ODDS?", 780, 28, 0xffeeeeef, false);
            graphics.m_280056_(minecraft.f_91062_, "Sound into light. Silver prisms. Twin skate trails.", 32, 51, 0xffa4c5d8, false);
            graphics.m_280056_(minecraft.f_91062_, "Near misses. A prepared shot. One last chance.", 780, 51, 0xffb8bacb, false);
            // Flushes the queued text before the lit 3D models are drawn into the same target.
            graphics.m_280262_();

            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(.30F, 1, 1).normalize(), new Vector3f(-.40F, .60F, 1).normalize());
            // For player = 0..3: x = 165, 525, 885, 1245. Odd indices use the slim model and the
            // ALEX label. The first two use `outer = true` and the last two `outer = false`, so
            // each model type appears with both attire variants.
            for (int player = 0; player < 4; player++) {
                PoseStack pose = new PoseStack();
                pose.m_252880_(165 + player * 360, 135, 100);
                pose.m_85841_(155, 155, 155);
                pose.m_252781_(Axis.f_252436_.m_252977_(180));
                player(pose, sources, player % 2 == 1, player < 2);
                // Each model's buffered draws are flushed before the next pose is built.
                sources.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, player % 2 == 0 ? "STEVE" : "ALEX", 130 + player * 360, 405, 0xffbfc7d1, false);
            }

            String[][] names = {
                    {"conversion", "ray", "flash", "roller", "spotlight", "lightshow", "reservoir", "harmony", "focus", "encore"},
                    {"probability", "breakaway", "push", "luckyshot", "jinx", "softlanding", "loaded", "streak", "lastchance"}
            };
            for (int family = 0; family < 2; family++) {
                for (int icon = 0; icon < names[family].length; icon++) {
                    // x = 32 + family·748 + icon·63. The first row runs 32 to 599. The second
                    // starts at 780, level with the right-hand captions, and its ninth icon sits
                    // at 1284, ending at 1320 inside the 1440 width.
                    int x = 32 + family * 748 + icon * 63;
                    graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/" + (family == 0 ? "dazzler" : "domino")
                            + "/" + names[family][icon] + ".png"), x, 452, 0, 0, 36, 36, 36, 36);
                    // Labels are cut to 9 characters, for example "probability" becomes
                    // "probabili". `Math.min` keeps shorter names such as "ray" from making
                    // `substring` throw.
                    graphics.m_280056_(minecraft.f_91062_, names[family][icon].substring(0, Math.min(9, names[family][icon].length())), x, 498,
                            0xffaab8c9, false);
                }
            }
            graphics.m_280056_(minecraft.f_91062_, "PRISM RAY / SPLIT COLOUR, WARM CORE", 32, 560, 0xffd3b8d5, false);
            graphics.m_280056_(minecraft.f_91062_, "A NEAR MISS / WHITE SPARKS, DARK FRAGMENTS", 780, 560, 0xffc2c4d3, false);
            graphics.m_280262_();

            for (int harmony : new int[] {1, 6}) {
                PoseStack stage = new PoseStack();
                stage.m_252880_(harmony == 1 ? 45 : 800, 635, 100);
                // The negative y scale undoes the downward y of the orthographic projection, so
                // geometry with positive y is drawn upward on screen.
                stage.m_85841_(110, -110, 110);
                // Index 1 is drawn at x = 45 and index 6 at x = 800, under the left and right
                // captions.
                ShowtimeClient.geometry(stage, sources.m_6299_(YakaTrailRenderType.LINE), new ShowtimeNetwork.Frame(UUID.randomUUID(), harmony,
                        Vec3.f_82478_, new Vec3(5.1, .18, 0), 24, harmony == 1 ? 0xff81ce : 0xffefcc), new Vec3(0, 0, 8), 6);
                sources.m_109911_();
            }
            graphics.m_280056_(minecraft.f_91062_, "CENTRE STAGE / TRAVELLING RINGS AND FACETED LIGHT", 32, 730, 0xffa8c2d1, false);
            graphics.m_280056_(minecraft.f_91062_, "LUCK DOES NOT LAST FOREVER", 780, 730, 0xffa8aabb, false);
            graphics.m_280262_();

            PoseStack lucky = new PoseStack();
            lucky.m_252880_(360, 860, 100);
            lucky.m_85841_(32, -32, 32);
            // This mesh alone is turned 58 degrees and drawn at the smaller scale of 32, with
            // start and end points off the origin and camera value (0, 3, 8).
            lucky.m_252781_(Axis.f_252529_.m_252977_(58));
            ShowtimeClient.geometry(lucky, sources.m_6299_(YakaTrailRenderType.LINE),
                    new ShowtimeNetwork.Frame(UUID.randomUUID(), 5, new Vec3(0, 3, 8), new Vec3(0, 4, 8), 24, 0xff8ad5), new Vec3(0, 3, 8), 15);
            sources.m_109911_();
            PoseStack breakaway = new PoseStack();
            breakaway.m_252880_(1_060, 850, 100);
            breakaway.m_85841_(120, -120, 120);
            ShowtimeClient.geometry(breakaway, sources.m_6299_(YakaTrailRenderType.LINE), new ShowtimeNetwork.Frame(UUID.randomUUID(), 9,
                    Vec3.f_82478_, new Vec3(0, 1, 0), 24, 0xffe5ba), new Vec3(0, 0, 8), 7);
            sources.m_109911_();
            graphics.m_280056_(minecraft.f_91062_, "Native Minecraft models and geometry. Asset preview; not a live combat screenshot. 0.53.0",
                    32, 970, 0xff7c859b, false);
            graphics.m_280262_();

            // Reads level 0 of the target's colour texture into an image of the same size. The
            // relative path resolves against the process's working directory.
            try (NativeImage image = new NativeImage(1_440, 1_000, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("dazzler-domino-preview.png"));
            }
            System.out.println("SKIPZ_SHOWTIME_GPU_PASS: wide/slim details, nineteen icons, prism ray, stage rings and probability effects");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Undoes each earlier state change in reverse order: pops the model-view entry,
            // restores the saved projection and sorting, tears down the preview target, and binds
            // the client's main target the same way the preview target was bound.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
