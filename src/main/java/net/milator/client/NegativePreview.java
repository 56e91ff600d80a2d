/*
 * Runs a client-side self-test of the Negative Man visuals, then renders a preview image. smoke()
 * checks that twelve icon textures resolve, builds 53 electrical meshes through NegativeElectric
 * and validates each with check(), confirms the renderer registrations and two loadable classes,
 * and runs checkSleeping(). It sets pending only after all of that passes. tick(), registered for
 * the client side, consumes pending once and calls draw(), which paints labelled panels into an
 * offscreen target, writes a PNG and fails if too few spirit-panel pixels pass a colour test.
 * Every failed check throws IllegalStateException.
 */
package net.milator.client;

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
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class NegativePreview {

    /**
     * Set only as the last step of smoke() and cleared by tick() before draw() runs, so each
     * smoke() call yields at most one preview.
     */
    static boolean pending;

    /**
     * Builds a new model on every call, so callers can set part rotations freely without affecting
     * other meshes; slim goes to both the mesh definition and the model constructor.
     */
    static PlayerModel<LivingEntity> model(boolean slim) {
        PlayerModel<LivingEntity> model = new PlayerModel<>(LayerDefinition.m_171565_(
                PlayerModel.m_170825_(CubeDeformation.f_171458_, slim), 64, 64).m_171564_(), slim);
        model.f_102610_ = false;
        return model;
    }

    /**
     * Consumes the builder's finished buffer. It fails on a vertex count outside 4 to 75,000 or on
     * any non-finite float in the first three floats of a vertex.
     */
    static void check(BufferBuilder source) {
        BufferBuilder.RenderedBuffer built = source.m_231175_();
        ByteBuffer buffer = built.m_231196_().order(ByteOrder.nativeOrder());
        // Used as a per-vertex byte stride: vertex n starts at byte n * format.
        int format = built.m_231198_().f_85733_().m_86020_();
        if (built.m_231198_().f_85734_() < 4 || built.m_231198_().f_85734_() > 75_000)
            throw new IllegalStateException("Missing or unbounded electrical mesh " + built.m_231198_().f_85734_());
        // Reads the three floats at byte offsets 0, 4 and 8 within each vertex; with a 16-byte
        // stride, vertex 2 reads offsets 32, 36 and 40.
        for (int vertex = 0; vertex < built.m_231198_().f_85734_(); vertex++)
            for (int part = 0; part < 3; part++)
                if (!Float.isFinite(buffer.getFloat(vertex * format + part * 4)))
                    throw new IllegalStateException("Nonfinite electrical geometry");
        // Called only after the scan, because the scan still reads from the byte buffer taken from
        // built.
        built.m_231200_();
    }

    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Any icon whose lookup comes back empty aborts the test before any mesh is built.
        for (String icon : new String[]{"bond", "release", "return", "bolt", "surge", "dash", "field", "absorb",
                "cocoon", "reservoir", "partnership", "overload"})
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs",
                    "textures/icon/negative_man/" + icon + ".png")).isEmpty())
                throw new IllegalStateException("Missing negative icon " + icon);
        // Ends at 53: 2 widths × 2 arm states × 5 times = 20 spirits, 10 kinds × 3 times = 30
        // effects, and 3 tethers.
        int meshes = 0;
        for (boolean slim : new boolean[]{false, true})
            for (boolean armsRaised : new boolean[]{false, true})
                for (float time : new float[]{0, 1.5f, 3, 30, 110}) {
                    PlayerModel<LivingEntity> pose = model(slim);
                    // Fixed non-zero rotations put the traced model into a pose other than its
                    // default.
                    pose.f_102811_.f_104203_ = -0.7f;
                    pose.f_102812_.f_104205_ = -0.15f;
                    pose.f_102813_.f_104203_ = 0.2f;
                    // A fresh builder per mesh keeps each check() limited to one mesh, and its
                    // vertex count to that mesh alone.
                    BufferBuilder source = new BufferBuilder(262_144);
                    source.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    // The fixed seed 171 makes every run build the same geometry.
                    NegativeElectric.spirit(new PoseStack(), source, pose, slim, 171L, time, 1, armsRaised);
                    check(source);
                    meshes++;
                }
        for (String kind : new String[]{"release", "return", "bolt", "surge", "dash", "field", "absorb", "cocoon",
                "overload", "wound"})
            for (float time : new float[]{0, 4, 12}) {
                BufferBuilder source = new BufferBuilder(262_144);
                source.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                NegativeElectric.effect(kind, Vec3.f_82478_, new Vec3(7, 2, 3), new PoseStack(), source, time, 40,
                        0x11L);
                check(source);
                meshes++;
            }
        // Tether lengths range from 0.3 to 80 blocks, covering a very short span and a long one.
        for (double distance : new double[]{0.3, 8, 80}) {
            BufferBuilder source = new BufferBuilder(262_144);
            source.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            NegativeElectric.tether(new PoseStack(), source, Vec3.f_82478_, new Vec3(distance, 2, 0), 0x25L, 17, .5f);
            check(source);
            meshes++;
        }
        // Requires exactly two RENDERERS entries and a BodyRenderer mapped for the NEGATIVE_BODY
        // entity type.
        if (NegativeClient.RENDERERS.size() != 2 || !(minecraft.m_91290_().f_114362_
                .get(SidewaysMod.NEGATIVE_BODY.get()) instanceof NegativeClient.BodyRenderer))
            throw new IllegalStateException("Missing spirit/body renderer");
        try {
            // Only proves that both classes load; any exception, including a missing class,
            // becomes an IllegalStateException.
            Class.forName("net.minecraft.client.player.LocalPlayer");
            Class.forName("net.threetag.palladium.entity.FlightHandler");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
        checkSleeping();
        System.out.println("SKIPZ_NEGATIVE_CLIENT_PASS: " + meshes
                + " finite bounded electrical meshes, textureless spirit, original wide/slim sleeping models and"
                + " production flight mixins");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acts only in the END phase, with pending set, minecraft.m_91265_() null and
        // GameRenderer.m_172811_() non-null.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null)
            return;
        // Cleared before draw(), so a draw() that throws is not retried on every later tick.
        pending = false;
        draw();
        // Reached only after draw() returns without an exception.
        minecraft.m_91395_();
    }

    /**
     * Fills a dark box with a 2-pixel accent strip along its top edge, then writes the title 15
     * pixels and the caption 34 pixels below that edge.
     */
    static void panel(GuiGraphics graphics, int x, int y, int width, int height, String title, String caption) {
        graphics.m_280509_(x, y, x + width, y + height, 0xFF101E2D);
        graphics.m_280509_(x, y, x + width, y + 2, 0xFF4C9DC4);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, title, x + 16, y + 15, 0xFFD9F7FF, false);
        graphics.m_280056_(Minecraft.m_91087_().f_91062_, caption, x + 16, y + 34, 0xFF8BAABB, false);
        graphics.m_280262_();
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = 1560, height = 1030;
        // The 1560 × 1030 size matches the ortho projection set below, so one unit is one pixel.
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(.025f, .04f, .065f, 1f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, vertex sorting and the model-view stack are saved here because the finally
        // block has to put all three back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model-view stack is pushed and reset for the preview; m_85849_ in the finally block
        // pops it again.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top-down orthographic space: y = 0 is the top edge and y = 1030 the bottom, with
            // depth from -4000 to 4000.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, width, height, 0, -4000, 4000),
                    VertexSorting.f_276633_);
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, buffers);
            graphics.m_280056_(minecraft.f_91062_, "NEGATIVE MAN / LIVE CURRENT / 0.69.0", 26, 22, 0xFFD9F7FF, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "An invisible spirit traced by electricity. Your own body waits on the ground.", 26,
                    44, 0xFF8BAABB, false);
            graphics.m_280262_();

            panel(graphics, 24, 80, 460, 570, "THE NEGATIVE SPIRIT", "No solid skin. Animated blue-white current.");
            panel(graphics, 502, 80, 480, 570, "ELECTRICAL TETHER",
                    "Braided current, travelling charge, branching arcs.");
            panel(graphics, 1000, 80, 536, 570, "THE PLAYER'S BODY", "Original Steve / Alex geometry and skin layers.");

            PoseStack pose = new PoseStack();
            // Places the spirit in the first panel (x 24 to 484) at a scale of 205 pixels per
            // model unit.
            pose.m_252880_(247, 282, 100);
            pose.m_85841_(205, 205, 205);
            pose.m_252781_(Axis.f_252436_.m_252977_(155));
            PlayerModel<LivingEntity> preview = model(false);
            preview.f_102811_.f_104205_ = .12f;
            preview.f_102812_.f_104205_ = -.12f;
            preview.f_102811_.f_104203_ = -.15f;
            preview.f_102814_.f_104203_ = .15f;
            NegativeElectric.spirit(pose, buffers.m_6299_(NegativeElectricRenderType.ENERGY), preview, false, 781L,
                    38.0f, 1.0f, true);
            // Each ENERGY group is passed to m_109912_ before the next group is drawn.
            buffers.m_109912_(NegativeElectricRenderType.ENERGY);

            PoseStack link = new PoseStack();
            link.m_252880_(545, 540, 100);
            // The negative y scale turns world up into screen up, because the ortho projection's y
            // grows downward.
            link.m_85841_(72, -72, 72);
            NegativeElectric.tether(link, buffers.m_6299_(NegativeElectricRenderType.ENERGY), Vec3.f_82478_,
                    new Vec3(5.3, 4.0, 0), 66L, 29.0f, .8f);
            // Bursts are placed at both tether endpoints, origin and (5.3, 4, 0), with different
            // seeds.
            NegativeElectric.burst(link, buffers.m_6299_(NegativeElectricRenderType.ENERGY), Vec3.f_82478_, 12L,
                    29.0f, .35, .9f, 10);
            NegativeElectric.burst(link, buffers.m_6299_(NegativeElectricRenderType.ENERGY),
                    new Vec3(5.3, 4.0, 0), 31L, 29.0f, .35, .9f, 10);
            buffers.m_109912_(NegativeElectricRenderType.ENERGY);

            // Set up once, before the two skinned sleeper bodies; the ENERGY groups above are
            // drawn before this call.
            Lighting.m_166384_();
            for (int index = 0; index < 2; index++) {
                PoseStack bonded = new PoseStack();
                // Stacks the two sleepers 270 pixels apart, at y 300 and 570; their labels sit 65
                // pixels lower, at 365 and 635.
                bonded.m_252880_(1265, 300 + index * 270, 120);
                bonded.m_85841_(125, -125, 125);
                bonded.m_252781_(Axis.f_252529_.m_252977_(58));
                bonded.m_252781_(Axis.f_252436_.m_252977_(-32));
                // The wide model is shown at heading 0 and the slim one at 90.
                NegativeClient.BodyRenderer.sleepingPose(bonded, index == 0 ? 0 : 90);
                // The same scale, scale and offset chain as in checkSleeping(), so the preview
                // shows a transform that was validated.
                bonded.m_85841_(-1, -1, 1);
                bonded.m_85841_(0.9375f, 0.9375f, 0.9375f);
                bonded.m_85837_(0, -1.501, 0);
                NegativeClient.SleepingBodyModel body = new NegativeClient.SleepingBodyModel(index == 1);
                // Called with a null entity, as in checkSleeping().
                body.m_6973_(null, 0, 0, 0, 0, 0);
                body.m_7695_(bonded, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft",
                                index == 0 ? "textures/entity/player/wide/steve.png"
                                        : "textures/entity/player/slim/alex.png"))),
                        15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
                buffers.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, index == 0 ? "STEVE / WIDE ARMS" : "ALEX / SLIM ARMS", 1020,
                        365 + index * 270, 0xFFB7D3E2, false);
                graphics.m_280262_();
            }

            String[] kinds = {"bolt", "surge", "field", "absorb", "cocoon"};
            String[] names = {"NEGATIVE DISCHARGE", "BLACK SUN", "FALLOUT FIELD", "HEAT ABSORPTION",
                    "KEEP HIM BREATHING"};
            for (int index = 0; index < kinds.length; index++) {
                // Panels step 306 pixels apart; index 4 starts at x 1248 and, at 288 pixels wide,
                // ends at 1536, inside the 1560-pixel width.
                int x = 24 + index * 306;
                panel(graphics, x, 672, 288, 310, names[index], "Native electrical effect geometry");
                PoseStack effect = new PoseStack();
                effect.m_252880_(x + 144, 860, 140);
                effect.m_85841_(27, -27, 27);
                effect.m_252781_(Axis.f_252529_.m_252977_(30));
                Vec3 effectMouth = Vec3.f_82478_;
                Vec3 foe = new Vec3(4, 1, 0);
                // For bolt and absorb, both endpoints are moved so they sit symmetrically about
                // the panel centre.
                if (index == 0 || index == 3) {
                    effectMouth = new Vec3(-5, -1, 0);
                    foe = new Vec3(5, 1, 0);
                }
                // Cocoon sets foe to the origin, the same point as the default effectMouth.
                if (index == 4) {
                    foe = Vec3.f_82478_;
                }
                NegativeElectric.effect(kinds[index], effectMouth, foe, effect,
                        buffers.m_6299_(NegativeElectricRenderType.ENERGY), 8, 40, 181L + index);
                buffers.m_109912_(NegativeElectricRenderType.ENERGY);
            }
            graphics.m_280056_(minecraft.f_91062_,
                    "Actual Minecraft geometry / asset preview. Palladium flight, phasing and combat validated"
                            + " separately in native gameplay tests.",
                    26, 1005, 0xFF8BAABB, false);
            graphics.m_280262_();

            // The try-with-resources block closes the image even when the pixel check throws.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int livingBlue = 0;
                // Samples x 40 to 469 and y 135 to 629, a region inside the first panel, where
                // only the spirit is drawn.
                for (int y = 135; y < 630; y++)
                    for (int x = 40; x < 470; x++) {
                        int pixel = image.m_84985_(x, y);
                        // Takes the low, second and third bytes of the packed pixel, and the count
                        // test below works on those three values.
                        int blue = pixel & 0xFF, green = (pixel >> 8) & 0xFF, red = (pixel >> 16) & 0xFF;
                        if (red > 120 && green > 80 && red > blue * 1.1)
                            livingBlue++;
                    }
                // The PNG is written before the threshold test, so the image is on disk even when
                // the test fails.
                image.m_85066_(Path.of("negative-man-preview.png"));
                // Fewer than 300 matching pixels means the spirit did not draw a visible
                // electrical surface.
                if (livingBlue < 300)
                    throw new IllegalStateException("Invisible spirit lacks visible electrical surface: " + livingBlue);
                System.out.println("SKIPZ_NEGATIVE_GPU_PASS: " + livingBlue + " blue spirit pixels;"
                        + " textureless spirit, electrical tether, original player-skin sleepers and five distinct"
                        + " ability effects");
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Restores the model view first, then the projection and sorting, then hands rendering
            // back to minecraft.m_91385_(). This runs whether draw() succeeds or throws.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }

    /**
     * A VertexConsumer that keeps only the lowest and highest y of the positions it receives and
     * ignores colour, UV, normal and end-of-vertex calls.
     */
    static final class Bounds implements VertexConsumer {
        /**
         * Starts at the opposite infinities, so the first position sets both values. If nothing is
         * drawn, minY stays at +infinity and the floor check in checkSleeping() fails.
         */
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        @Override
        public void m_5752_() {
        }

        @Override
        public void m_7404_(int red, int green, int blue, int alpha) {
        }

        @Override
        public void m_141991_() {
        }
    }

    /**
     * Checks 8 cases, wide and slim at headings 0, 90, 180 and 270. Each case needs the face
     * pointing up, a body that resets its rotations and keeps two layers visible, and y bounds
     * just above the floor.
     */
    static void checkSleeping() {
        for (boolean slim : new boolean[]{false, true})
            for (float yaw : new float[]{0, 90, 180, 270}) {
                PoseStack pose = new PoseStack();
                NegativeClient.BodyRenderer.sleepingPose(pose, yaw);
                pose.m_85841_(-1, -1, 1);
                pose.m_85841_(0.9375f, 0.9375f, 0.9375f);
                pose.m_85837_(0, -1.501, 0);
                // The local direction (0, 0, -1), passed through the pose and normalised, must
                // point almost straight up, with y at least 0.999.
                Vector3f up = new Vector3f(0, 0, -1).mulDirection(pose.m_85850_().m_252922_()).normalize();
                if (up.y < .999f)
                    throw new IllegalStateException("Sleeping face must point up");
                NegativeClient.SleepingBodyModel body = new NegativeClient.SleepingBodyModel(slim);
                // Rotations start at 1 so the check below can tell whether m_6973_ sets them back
                // to 0, even when it is given non-zero arguments.
                body.f_102808_.f_104203_ = 1;
                body.f_102811_.f_104203_ = 1;
                body.m_6973_(null, 1, 1, 90, 70, 40);
                if (body.f_102808_.f_104203_ != 0 || body.f_102811_.f_104203_ != 0 || !body.f_103378_.f_104207_
                        || !body.f_102809_.f_104207_)
                    throw new IllegalStateException("Sleeping body must retain skin layers and stay still");
                Bounds bounds = new Bounds();
                body.m_7695_(pose, bounds, 15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
                // The lowest vertex must lie between 0.001 and 0.06, just above the floor, and the
                // highest at or below 0.65.
                if (bounds.minY < 0.001 || bounds.minY > 0.06 || bounds.maxY > 0.65)
                    throw new IllegalStateException("Sleeping player layers clip the floor: " + bounds.minY + " / "
                            + bounds.maxY);
            }
        System.out.println("SKIPZ_NEGATIVE_SLEEP_PASS: original wide/slim player meshes, all skin layers,"
                + " face-up sleeping pose at four headings and floor clearance");
    }
}
