/*
 * Checks the Plastic Man client assets and meshes, then renders one preview image of them to disk.
 * smoke loads and size-checks the sixteen icons and compares a custom head box against a vanilla
 * cube's position/UV samples. It then builds morph and arm meshes and passes each through check,
 * and only when every step passes does it set pending. tick sees the flag at the end of a client
 * tick and calls draw once. draw paints every body state, the icons, the arm moves and a morph
 * strip into an offscreen target and saves it as a PNG; any failure surfaces as an
 * IllegalStateException.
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
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class PlasticPreview {
    /**
     * Set by smoke only after every check has passed, and cleared by tick before it draws, so the
     * preview is rendered at most once per successful smoke run.
     */
    static boolean pending;
    /**
     * Both the icon size check and the preview's icon row walk this array, so each entry needs a
     * 16x16 PNG under textures/icon/plastic_man.
     */
    static final String[] KEYS = {"physiology", "punch", "grapple", "flat", "ball", "spring", "wallop", "snake", "glider", "wrap", "brace", "prop", "periscope", "giant", "mastery", "reset"};

    /**
     * Reads the finished vertex bytes directly. Floats at offsets 0, 4 and 8 are treated as the
     * position, and in the DefaultVertexFormat.f_85812_ layout, floats at 16 and 20 as UV and
     * bytes 32 to 34 as the normal. Any failed check throws instead of returning.
     */
    static void check(BufferBuilder builder) {
        BufferBuilder.RenderedBuffer buffer = builder.m_231175_();
        // A mesh with a zero vertex count fails before any byte is read.
        if (buffer.m_231198_().f_85734_() == 0) {
            throw new IllegalStateException("Empty Plastic Man mesh");
        }
        ByteBuffer data = buffer.m_231196_().order(ByteOrder.nativeOrder());
        // The format's size per vertex, used as the stride, so vertex n's data starts at byte n *
        // stride.
        int stride = buffer.m_231198_().f_85733_().m_86020_();
        for (int vertex = 0; vertex < buffer.m_231198_().f_85734_(); vertex++) {
            for (int coordinate = 0; coordinate < 3; coordinate++) {
                // NaN or infinite positions are rejected; a stretched limb with a zero or infinite
                // length would show up here.
                if (!Float.isFinite(data.getFloat(vertex * stride + coordinate * 4))) {
                    throw new IllegalStateException("Invalid elastic surface");
                }
            }
        }
        if (buffer.m_231198_().f_85733_() == DefaultVertexFormat.f_85812_) {
            for (int vertex = 0; vertex < buffer.m_231198_().f_85734_(); vertex++) {
                for (int coordinate = 0; coordinate < 2; coordinate++) {
                    float value = data.getFloat(vertex * stride + 16 + coordinate * 4);
                    // The 0.001 slack lets values that land a hair outside 0..1 through, while
                    // anything mapped off the skin texture fails.
                    if (!Float.isFinite(value) || value < -0.001 || value > 1.001) {
                        throw new IllegalStateException("Elastic UV outside player skin");
                    }
                }
            }
        }
        if (buffer.m_231198_().f_85733_() == DefaultVertexFormat.f_85812_) {
            // Each quad's geometric normal must agree with its packed vertex normal.
            for (int vertex = 0; vertex < buffer.m_231198_().f_85734_(); vertex += 4) {
                int base = vertex * stride;
                Vector3f first = new Vector3f(data.getFloat(base), data.getFloat(base + 4), data.getFloat(base + 8));
                Vector3f second = new Vector3f(data.getFloat(base + stride), data.getFloat(base + stride + 4), data.getFloat(base + stride + 8));
                // The third edge vector comes from the quad's fourth vertex, at base + 3 * stride.
                // Vertices 0, 1 and 3 thus span the face, and the cross product (v1 - v0) x (v3 -
                // v0) gives its winding normal.
                Vector3f third = new Vector3f(data.getFloat(base + stride * 3), data.getFloat(base + stride * 3 + 4), data.getFloat(base + stride * 3 + 8));
                Vector3f normal = second.sub(first, new Vector3f()).cross(third.sub(first, new Vector3f()));
                // The normal bytes are read as signed values. An axis normal like (0, 127, 0)
                // normalizes to (0, 1, 0).
                Vector3f light = new Vector3f(data.get(base + 32), data.get(base + 33), data.get(base + 34));
                // Degenerate quads (cross product near zero) and zero packed normals are skipped.
                // Otherwise the two unit vectors must be within about 32 degrees, since the cosine
                // must be at least 0.85, so a flipped face with a dot of -1 fails.
                if (normal.lengthSquared() > 1.0E-10 && light.lengthSquared() > 0 && normal.normalize().dot(light.normalize()) < 0.85f) throw new IllegalStateException("Inward or incorrectly lit elastic surface");
            }
        }
        buffer.m_231200_();
    }

    /**
     * Turns each vertex into the key "x,y,z,u,v", where position is scaled by 16 and UV by 64
     * before rounding. For example, position (0.25, 0.5, 0) with UV (0.125, 0.25) becomes
     * "4,8,0,8,16". The TreeSet drops duplicate corners and ignores vertex order, so two meshes
     * compare equal when they cover the same corner/UV pairs.
     */
    static Set<String> skinSamples(BufferBuilder.RenderedBuffer buffer) {
        TreeSet<String> samples = new TreeSet<>();
        ByteBuffer data = buffer.m_231196_().order(ByteOrder.nativeOrder());
        int stride = buffer.m_231198_().f_85733_().m_86020_();
        for (int vertex = 0; vertex < buffer.m_231198_().f_85734_(); vertex++) {
            String key = "";
            for (int coordinate = 0; coordinate < 3; coordinate++) key += Math.round(data.getFloat(vertex * stride + coordinate * 4) * 16) + ",";
            samples.add(key + Math.round(data.getFloat(vertex * stride + 16) * 64) + "," + Math.round(data.getFloat(vertex * stride + 20) * 64));
        }
        buffer.m_231200_();
        return samples;
    }

    /**
     * Builds an 8x8x8 vanilla ModelPart.Cube at texture offset (0, 0) on a 64x64 skin, and the
     * mod's HEAD box with the same light value. Their sample sets must match exactly.
     */
    static void nativeSkinCheck() {
        BufferBuilder vanilla = new BufferBuilder(65536);
        vanilla.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        new ModelPart.Cube(0, 0, -4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, 0.0F, 0.0F, 0.0F, false, 64.0F, 64.0F, java.util.EnumSet.allOf(Direction.class)).m_171332_(new PoseStack().m_85850_(), vanilla, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        Set<String> vanillaSamples = skinSamples(vanilla.m_231175_());
        BufferBuilder custom = new BufferBuilder(65536);
        custom.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
        PoseStack pose = new PoseStack();
        // Raises the origin 1.5 and mirrors Y in both the position and normal matrices before the
        // custom box is drawn. The box's coordinates only line up with the vanilla cube after this
        // transform.
        pose.m_85837_(0, 1.5, 0);
        pose.m_85850_().m_252922_().scale(1, -1, 1);
        pose.m_85850_().m_252943_().scale(1, -1, 1);
        PlasticGeometry.box(pose, custom, new Vec3(0, 1.75, 0), new Vec3(0.5, 0.5, 0.5), PlasticGeometry.HEAD, 0, 0, 0, 15728880, 1.0F);
        Set<String> customSamples = skinSamples(custom.m_231175_());
        // On a mismatch, both sorted sample lists are written to plastic-uv-difference.txt in the
        // working directory before the exception is thrown. An I/O failure while writing replaces
        // that exception.
        if (!customSamples.equals(vanillaSamples)) {
            try {
                Files.writeString(Path.of("plastic-uv-difference.txt"), "NATIVE\n" + String.join("\n", vanillaSamples) + "\nCUSTOM\n" + String.join("\n", customSamples));
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            throw new IllegalStateException("Plastic Man skin UVs differ from native Minecraft head vertices");
        }
        System.out.println("SKIPZ_PLASTIC_NATIVE_UV_PASS: all head position/UV samples match Minecraft's original cube");
    }

    public static void smoke(EntityRenderersEvent.AddLayers event) {
        Minecraft minecraft = Minecraft.m_91087_();
        for (String key : KEYS) {
            try (
                InputStream stream = minecraft.m_91098_().m_215595_(new ResourceLocation("sbs", "textures/icon/plastic_man/" + key + ".png"));
                NativeImage image = NativeImage.m_85058_(stream)
            ) {
                // Every icon must be exactly 16x16. An IOException while reading is rethrown
                // unchecked, so a broken icon stops the whole smoke run.
                if (image.m_84982_() != 16 || image.m_85084_() != 16) throw new IllegalStateException("Plastic Man icon size");
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
        }
        nativeSkinCheck();
        int checked = 0;
        // Runs 2 models x 9 target shapes x 11 blend steps, giving 198 meshes. Each blends shape 0
        // toward shape `first` by second / 10, so 0.0, 0.1 and so on up to 1.0, and every step is
        // validated.
        for (boolean slim : new boolean[]{false, true}) {
            for (int first = 0; first <= 8; first++) {
                for (int second = 0; second <= 10; second++) {
                    // Each mesh gets a fresh BufferBuilder, so one bad mesh cannot leak vertices
                    // into the next check.
                    BufferBuilder full = new BufferBuilder(262144);
                    full.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                    PlasticRig.Shape base = PlasticRig.shape(0, slim, 30, 1, 0.3F);
                    PlasticRig.Shape morph = PlasticRig.shape(first, slim, 30, 1, 0.3F);
                    PlasticRig.draw(new PoseStack(), full, base.mix(morph, second / 10.0), slim, 15728880, 30, 0, false, 15, 5);
                    check(full);
                    checked++;
                }
            }
        }
        // Runs 4 hands x 7 reach values x 3 side offsets, giving 84 arm meshes. Together with the
        // morph meshes, the printed count comes to 282 when everything passes.
        for (int hand = 1; hand <= 4; hand++) {
            for (float reach : new float[]{0, 4, 8, 16, 24, 32, 39}) {
                for (Vec3 side : new Vec3[]{new Vec3(6, 1.2, 0), new Vec3(0, 8, 0), Vec3.f_82478_}) {
                    BufferBuilder arm = new BufferBuilder(262144);
                    arm.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                    PlasticClient.armMesh(new PoseStack(), arm, new Vec3(0, 1.4, 0), side, hand, reach, false, false, 30, 15728880);
                    check(arm);
                    checked++;
                }
            }
        }
        System.out.println("SKIPZ_PLASTIC_CLIENT_PASS: sixteen icons, " + checked + " finite skinned morph/reach meshes, wide/slim renderers and original skin UVs");
        // Set last, so an exception anywhere above leaves the preview unscheduled.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Waits for the END phase while m_91265_() is null and a GameRenderer shader is available,
        // so draw runs on a tick where rendering state exists.
        if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            // Cleared before draw, so an exception inside draw does not make every later tick
            // retry it.
            pending = false;
            draw();
            minecraft.m_91395_();
        }
    }

    /**
     * Renders into an offscreen target with the model-view stack set to identity and an
     * orthographic projection. The top edge is 0 and the bottom edge is height, so screen Y grows
     * downward and 1 unit equals 1 pixel. The finally block restores the saved projection, sorting
     * and stack even on failure.
     */
    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        int width = 1800, height = 1640;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(0.035F, 0.04F, 0.05F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied rather than kept as a reference, so the restore in finally sees
        // the old values after setProjectionMatrix replaces them.
        Matrix4f oldProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var oldSort = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, width, height, 0.0F, -4000.0F, 4000.0F), VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics text = new GuiGraphics(minecraft, buffers);
            text.m_280056_(minecraft.f_91062_, "PLASTIC MAN / ONE BODY, TOO MANY IDEAS / 0.68.0", 28, 22, -17018, false);
            text.m_280056_(minecraft.f_91062_, "Actual player-skin surfaces. Connected limbs, corresponding morphs, original Steve and Alex UVs.", 28, 45, -4734259, false);
            text.m_280262_();
            String[] states = {"HUMAN / ORIGINAL SKIN", "FLAT OUT / ACTUAL LOW HITBOX", "HAVING A BALL / FOLDED LIMBS", "SERPENTINE / STRETCHED TORSO", "HANG LOOSE / ARMS BECOME WINGS", "NOTHING TO SEE HERE / CHAIR", "FOLDING FURNITURE / TABLE", "JUST LOOKING / NECK AND CAMERA", "KIND OF A BIG DEAL / GIANT"};
            float[] scales = {100, 175, 155, 140, 105, 155, 155, 66, 70};
            // Lays out nine states in a 3x3 grid of 600x320 cells. For index 4: column 1, row 1,
            // centerX = 890 and groundY = 80 + 320 + 265 = 665. Indices 2, 4 and 8 use the slim
            // skin.
            for (int index = 0; index < 9; index++) {
                boolean slim = index == 2 || index == 4 || index == 8;
                int column = index % 3, row = index / 3;
                int centerX = column * 600 + 290, groundY = 80 + row * 320 + 265; float scale = scales[index];
                RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
                // Shifts the origin 1.5 * scale pixels above groundY before scaling. With scale
                // 100 on index 0, that puts the origin at y = 665 - 320 - 150 = 345 - 150 = 195
                // for row 0.
                PoseStack pose = new PoseStack(); pose.m_85837_(centerX, groundY - 1.5 * scale, 300); pose.m_85841_(scale, scale, scale);
                pose.m_252781_(Axis.f_252436_.m_252977_(index == 3 ? 115 : 155));
                if (index == 1 || index == 3 || index == 4) pose.m_252781_(Axis.f_252529_.m_252977_(-18));
                ResourceLocation texture = new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png");
                PlasticRig.Shape shape = PlasticRig.shape(index, slim, 30, 1, 0);
                PlasticRig.draw(pose, buffers.m_6299_(RenderType.m_110452_(texture)), shape, slim, 15728880, 30, 0, false, 0, 0); buffers.m_109911_();
                // The human cell also draws the standard PlayerModel head at x + 150, using the
                // same 155 degree turn and scale 100, for a side-by-side look at the skin mapping.
                if (index == 0) {
                    RenderSystem.enableDepthTest();
                    PoseStack head = new PoseStack(); head.m_252880_(column * 600 + 440, groundY - 150, 300); head.m_85841_(100, 100, 100); head.m_252781_(Axis.f_252436_.m_252977_(155));
                    PlayerModel model = RogueClient.model(false, 0); model.f_102610_ = false; model.m_7695_(head, buffers.m_6299_(RenderType.m_110452_(texture)), 15728880, OverlayTexture.f_118083_, 1, 1, 1, 1); buffers.m_109911_();
                }
                text.m_280056_(minecraft.f_91062_, states[index], 28 + column * 600, 80 + row * 320 + 292, -2835041, false); text.m_280262_();
            }
            for (int index = 0; index < KEYS.length; index++) {
                // Icons are scaled 3x, so each 16 px texture becomes 48 px in a 110 px slot. The
                // last slot, index 15, starts at x = 1678 and ends at 1726, inside the 1800 px
                // width.
                int x = 28 + index * 110; text.m_280168_().m_85836_(); text.m_280168_().m_252880_(x, 1060, 0); text.m_280168_().m_85841_(3, 3, 3);
                text.m_280163_(new ResourceLocation("sbs", "textures/icon/plastic_man/" + KEYS[index] + ".png"), 0, 0, 0, 0, 16, 16, 16, 16);
                text.m_280168_().m_85849_(); text.m_280056_(minecraft.f_91062_, KEYS[index], x, 1118, -3881010, false);
            }
            text.m_280262_();
            for (int index = 0; index < 3; index++) {
                RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
                // Y is mirrored in both matrices here, as in nativeSkinCheck, before each arm move
                // is drawn. The three hand/reach pairs are (1, 8), (2, 24) and (4, 18), each with
                // a side offset of (6, 0, 0).
                PoseStack pose = new PoseStack(); pose.m_252880_(45 + index * 600, 1230, 100); pose.m_85841_(70, 70, 70); pose.m_85850_().m_252922_().scale(1, -1, 1); pose.m_85850_().m_252943_().scale(1, -1, 1);
                PlasticClient.armMesh(pose, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"))), new Vec3(0, 0, 0), new Vec3(6, 0, 0), new int[]{1, 2, 4}[index], new float[]{8, 24, 18}[index], false, false, 30, 15728880); buffers.m_109911_();
                text.m_280056_(minecraft.f_91062_, new String[]{"CONNECTED JAB / PLAYER ARM UVS", "WIND-UP WALLOP / INFLATED FIST", "WRAP IT UP / CONTINUOUS COIL"}[index], 28 + index * 600, 1320, -2114923, false); text.m_280262_();
            }
            text.m_280056_(minecraft.f_91062_, "MORPH STUDY / HUMAN TO BALL / SAME HEAD, TORSO AND FOUR LIMB SURFACES", 28, 1380, -1522276, false); text.m_280262_();
            // Six blends between shape 0 and shape 2 with t = sample / 5, giving 0, 0.2, 0.4, 0.6,
            // 0.8 and 1.0, spaced 290 px apart starting at x = 140.
            for (int sample = 0; sample < 6; sample++) {
                RenderSystem.enableDepthTest(); RenderSystem.depthMask(true);
                PoseStack pose = new PoseStack(); pose.m_252880_(140 + sample * 290, 1450, 100); pose.m_85841_(65, 65, 65); pose.m_252781_(Axis.f_252436_.m_252977_(160));
                PlasticRig.draw(pose, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png"))), PlasticRig.shape(0, false, 30, 0, 0).mix(PlasticRig.shape(2, false, 30, 0, 0), sample / 5.0), false, 15728880, 30, 0, false, 0, 0); buffers.m_109911_();
            }
            text.m_280056_(minecraft.f_91062_, "Native Minecraft asset render. No permanent costume, skin replacement, detached limb entities or placeable transformation blocks.", 28, 1605, -7232080, false); text.m_280262_();
            // Binds the target's color texture and reads it into a width x height image, then
            // writes plastic-man-preview.png in the working directory. The try-with-resources
            // closes the image even if the write fails.
            try (NativeImage image = new NativeImage(width, height, false)) { RenderSystem.bindTexture(target.m_83975_()); image.m_85045_(0, false); image.m_85122_(); image.m_85066_(Path.of("plastic-man-preview.png")); }
            System.out.println("SKIPZ_PLASTIC_GPU_PASS: all nine body states, Steve/Alex skin mapping, stretch/wallop/wrap, sixteen icons and six morph stages rendered");
        } catch (IOException exception) { throw new IllegalStateException(exception); }
        finally { modelView.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(oldProjection, oldSort); target.m_83930_(); minecraft.m_91385_().m_83947_(true); }
    }
}
