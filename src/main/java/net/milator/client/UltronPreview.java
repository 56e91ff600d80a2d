/*
 * Checks at client start that the Ultron assets load and build, then renders preview images to
 * disk on a later client tick. smoke() checks several things in turn: the construct's renderer
 * registration, the ability icon list and its 16 by 16 icons, the two 256 by 256 atlases, the
 * named rig parts for both arm widths, and that effect types 0 to 10 each emit geometry. It throws
 * IllegalStateException at the first failure. Passing every check sets the shared pending flag.
 * tick() later clears that flag and runs draw() then flightFrames(), and each of these saves and
 * restores the render state it changes around its own offscreen target.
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.UltronContent;
import net.milator.UltronNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client smoke checks for the Ultron assets, plus preview renders written to the game directory. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class UltronPreview {
    /**
     * Set only by smoke() after every check passes and cleared by tick() before rendering, so each
     * successful smoke() produces one round of previews.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        // The renderer map must hold an UltronRenderer for the construct type; a different
        // renderer, or none at all, fails here.
        if (!(client.m_91290_().f_114362_.get(UltronContent.CONSTRUCT.get()) instanceof UltronRenderer))
            throw new IllegalStateException("Ultron entity renderer");
        try (InputStream stream = client.m_91098_().m_215595_(new ResourceLocation("sbs",
                "ability_icons.json")); InputStreamReader reader = new InputStreamReader(stream,
                StandardCharsets.UTF_8)) {
            JsonArray icons = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("abilities");
            // The list must hold exactly 432 entries. Each entry's icon value is read as a full
            // resource location, namespace included, and must decode to a 16 by 16 image.
            if (icons.size() != 432) throw new IllegalStateException("Ability collection");
            for (JsonElement element : icons) {
                try (InputStream image = client.m_91098_().m_215595_(new ResourceLocation(
                        element.getAsJsonObject().get("icon").getAsString()));
                     NativeImage icon = NativeImage.m_85058_(image)) {
                    if (icon.m_84982_() != 16 || icon.m_85084_() != 16)
                        throw new IllegalStateException("Ability icon dimensions");
                }
            }
            // Both entity atlases, the alloy one and the emissive one, must decode at 256 by 256.
            for (String name : new String[]{"ultron_alloy", "ultron_emissive"}) {
                try (InputStream image = client.m_91098_().m_215595_(new ResourceLocation("sbs",
                        "textures/entity/" + name + ".png"));
                     NativeImage texture = NativeImage.m_85058_(image)) {
                    if (texture.m_84982_() != 256 || texture.m_85084_() != 256)
                        throw new IllegalStateException("Ultron atlas dimensions");
                }
            }
        } catch (IOException ex) {
            // Any read or decode failure is rethrown unchecked, so it stops the check the same way
            // a failed size test does.
            throw new IllegalStateException(ex);
        }
        // Both the wide and the slim rig must expose the two antennae, the cannon and the core
        // ring as named children, or the articulated-part check fails.
        for (boolean slim : new boolean[]{false, true}) {
            UltronRig rig = new UltronRig(slim);
            if (!rig.head.m_233562_("antenna_left") || !rig.head.m_233562_("antenna_right")
                    || !rig.rightArm.m_233562_("cannon_right") || !rig.core.m_233562_("core_ring"))
                throw new IllegalStateException("Ultron articulated parts");
        }
        // Builds each effect type from 0 through 10 into a fresh 262144-byte quad buffer, from the
        // origin to (3, 1, 0) with (0, 0, 8) and 9.0F as the remaining arguments. A count below 4
        // means not even one quad was emitted.
        for (int type = 0; type <= 10; type++) {
            BufferBuilder effect = new BufferBuilder(262144);
            effect.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            UltronClient.geometry(new PoseStack(), effect, new UltronNetwork.Effect(UUID.randomUUID(), type,
                    Vec3.f_82478_, new Vec3(3.0, 1.0, 0.0), 30), new Vec3(0.0, 0.0, 8.0), 9.0F);
            BufferBuilder.RenderedBuffer built = effect.m_231175_();
            if (built.m_231198_().f_85734_() < 4)
                throw new IllegalStateException("Empty Ultron effect " + type);
            built.m_231200_();
        }
        System.out.println("SKIPZ_ULTRON_CLIENT_PASS: 432 icon decodes, both atlases, construct renderer, wide/slim antenna/cannon/core meshes and eleven effect types");
        // Arms tick() so the previews are rendered on a later client tick rather than inside this
        // call.
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Acts only at the END phase while pending, when m_91265_ returns null and GameRenderer's
        // m_172811_ is non-null; in every other case it waits for a later tick.
        if (event.phase != TickEvent.Phase.END || !pending || client.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // Cleared before drawing, so an exception thrown from draw() or flightFrames() does not
        // make the renders retry on each following tick.
        pending = false;
        draw();
        flightFrames();
        client.m_91395_();
    }

    /**
     * Draws the same rig twice over identical geometry: first with the ALLOY texture fully opaque,
     * then with the GLOW texture at alpha 0.85 through a second render type.
     */
    static void mesh(PoseStack pose, MultiBufferSource source, UltronRig rig) {
        rig.m_7695_(pose, source.m_6299_(RenderType.m_110458_(UltronClient.ALLOY)),
                15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        rig.m_7695_(pose, source.m_6299_(RenderType.m_110488_(UltronClient.GLOW)), 15728880,
                OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 0.85F);
    }

    /**
     * Draws a skinned player model (the Alex skin when slim, Steve otherwise) with six of its
     * parts hidden, plus the head part when alloy is set. UltronClient.attire then layers the
     * Ultron parts over it using a fresh rig.
     */
    static void player(PoseStack pose, MultiBufferSource source, boolean slim, boolean alloy, int phase) {
        PlayerModel model = RogueClient.model(slim, 0.01F);
        model.f_102610_ = false;
        model.f_102809_.f_104207_ = false;
        model.f_102808_.f_104207_ = !alloy;
        ModelPart jacket = model.f_103378_;
        ModelPart leftSleeve = model.f_103374_;
        ModelPart rightSleeve = model.f_103375_;
        ModelPart leftPants = model.f_103376_;
        model.f_103377_.f_104207_ = false;
        leftPants.f_104207_ = false;
        rightSleeve.f_104207_ = false;
        leftSleeve.f_104207_ = false;
        jacket.f_104207_ = false;
        model.f_102812_.f_104205_ = 0.08F;
        model.f_102811_.f_104205_ = -0.08F;
        // Bit 16 of phase sets a -1.35 radian rotation on one part; draw() passes 16 only for the
        // aimed-cannon column.
        if ((phase & 16) != 0) model.f_102811_.f_104203_ = -1.35F;
        model.m_7695_(pose, source.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft",
                        slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))),
                15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
        // Only phase 1 passes 80 as the last argument; every other phase passes 0.
        UltronClient.attire(model, new UltronRig(slim), pose, source, 15728880, alloy, phase, 20.0F,
                phase == 1 ? 80 : 0);
    }

    /**
     * When alloy is false, the player's head part is drawn with the Steve skin first. The rig then
     * copies the model, and hiding its body, arms and legs leaves only the remaining rig parts for
     * mesh() to draw.
     */
    static void head(PoseStack pose, MultiBufferSource source, boolean alloy) {
        PlayerModel model = RogueClient.model(false, 0.01F);
        if (!alloy)
            model.f_102808_.m_104306_(pose, source.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft",
                            "textures/entity/player/wide/steve.png"))), 15728880, OverlayTexture.f_118083_,
                    1.0F, 1.0F, 1.0F, 1.0F);
        UltronRig rig = new UltronRig(false);
        rig.copy(model, alloy, 0, 20.0F);
        ModelPart body = rig.body;
        ModelPart leftArm = rig.leftArm;
        ModelPart rightArm = rig.rightArm;
        ModelPart leftLeg = rig.leftLeg;
        rig.rightLeg.f_104207_ = false;
        leftLeg.f_104207_ = false;
        rightArm.f_104207_ = false;
        leftArm.f_104207_ = false;
        body.f_104207_ = false;
        mesh(pose, source, rig);
    }

    /**
     * Renders a single 1600 by 1400 sheet and saves it as ultron-preview.png, relative to the
     * working directory. The sheet holds a title, four full-figure poses, four head studies, and a
     * bottom row of kernel, sentry, venting player and gauntlet.
     */
    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(1600, 1400, true, Minecraft.f_91002_);
        target.m_83931_(0.025F, 0.033F, 0.043F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Projection, vertex sorting and fog are captured first so the finally block can put them
        // back after rendering.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        float fogStart = RenderSystem.getShaderFogStart();
        float fogEnd = RenderSystem.getShaderFogEnd();
        // Moving the fog start and end far beyond the scene's depth keeps fog from tinting the
        // previews.
        RenderSystem.setShaderFogStart(100000.0F);
        RenderSystem.setShaderFogEnd(100001.0F);
        // Pushed here and popped in finally, so the model-view stack stays balanced even when
        // rendering throws.
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The orthographic projection spans 0 to 1600 across and 0 to 1400 down, with y
            // growing downward, so poses and labels are placed in sheet pixels.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 1600.0F, 1400.0F, 0.0F,
                    -2000.0F, 2000.0F), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource source = client.m_91269_().m_110104_();
            GuiGraphics overlay = new GuiGraphics(client, source);
            overlay.m_280056_(client.f_91062_, "ULTRON / CHASSIS REFORGED", 40, 32, 0xFFEFB8AA, false);
            overlay.m_280056_(client.f_91062_, "0.55.0  /  reinforced chassis, autonomous sentries and articulated flight", 40, 58, 0xFFA8B7C5, false);
            overlay.m_280509_(40, 92, 1560, 93, 0xFF34404D);
            overlay.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.3F, 1.0F, 1.0F).normalize(),
                    new Vector3f(-0.4F, 0.6F, 1.0F).normalize());
            String[] labels = {"STEVE / FRONT", "ALEX / THREE-QUARTER", "BACK / SPINE AND PLATING",
                    "ALEX / AIMED CANNON"};
            float[] angles = {180.0F, 148.0F, 35.0F, 148.0F};
            // Columns sit 400 pixels apart, centred at x = 200, 600, 1000 and 1400. Columns 1 and
            // 3 use the slim model, and column 3 also passes phase 16 for the aimed pose.
            for (int index = 0; index < 4; index++) {
                PoseStack pose = new PoseStack();
                pose.m_252880_(200 + index * 400, 212.0F, 100.0F);
                pose.m_85841_(225.0F, 225.0F, 225.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(angles[index]));
                player(pose, source, index == 1 || index == 3, true, index == 3 ? 16 : 0);
                // Ends the batch after each figure, before the next one is posed.
                source.m_109911_();
                overlay.m_280056_(client.f_91062_, labels[index], 56 + index * 400, 585, 0xFFB5C5D2, false);
            }
            overlay.m_280509_(40, 630, 1560, 631, 0xFF34404D);
            overlay.m_280056_(client.f_91062_, "HEAD STUDIES / THE SAME FIT ON STEVE AND ALEX", 40, 652, 0xFFEFB8AA, false);
            overlay.m_280262_();
            float[] headAngles = {180.0F, 145.0F, 90.0F, 150.0F};
            String[] headLabels = {"RECESSED EYES / SEGMENTED JAW", "FACETED BROW / TEMPLE POD",
                    "CONTINUOUS SWEPT BLADE", "VISAGE OFF / PLAYER FACE"};
            for (int index = 0; index < 4; index++) {
                PoseStack pose = new PoseStack();
                pose.m_252880_(200 + index * 400, 905.0F, 100.0F);
                pose.m_85841_(340.0F, 340.0F, 340.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(headAngles[index]));
                // Only the fourth study passes alloy false, so it shows the player face rather
                // than the visor.
                head(pose, source, index != 3);
                source.m_109911_();
                overlay.m_280056_(client.f_91062_, headLabels[index], 40 + index * 400, 947, 0xFFB5C5D2, false);
            }
            overlay.m_280509_(40, 983, 1560, 984, 0xFF34404D);
            overlay.m_280262_();
            // Hides the head, the body and every limb, leaving only the core part, drawn with
            // details enabled, for the kernel study.
            UltronRig core = new UltronRig(false);
            ModelPart headMesh = core.head;
            ModelPart body = core.body;
            ModelPart leftArm = core.leftArm;
            ModelPart rightArm = core.rightArm;
            ModelPart leftLeg = core.leftLeg;
            core.rightLeg.f_104207_ = false;
            leftLeg.f_104207_ = false;
            rightArm.f_104207_ = false;
            leftArm.f_104207_ = false;
            body.f_104207_ = false;
            headMesh.f_104207_ = false;
            core.core.f_104207_ = true;
            core.details(true, false, false, false, 25.0F);
            PoseStack corePose = new PoseStack();
            corePose.m_252880_(230.0F, 1030.0F, 100.0F);
            corePose.m_85841_(155.0F, 155.0F, 155.0F);
            corePose.m_252781_(Axis.f_252436_.m_252977_(145.0F));
            mesh(corePose, source, core);
            source.m_109911_();
            // The sentry study uses one fixed drone pose instead of an animation.
            UltronRig drone = new UltronRig(false);
            drone.dronePose(27.0F, 0.65F, -0.16F, 0.18F, 12.0F, -8.0F, 6.0F, 1.0F, false, true);
            PoseStack dronePose = new PoseStack();
            dronePose.m_252880_(660.0F, 1050.0F, 100.0F);
            dronePose.m_85841_(140.0F, 140.0F, 140.0F);
            dronePose.m_252781_(Axis.f_252436_.m_252977_(150.0F));
            mesh(dronePose, source, drone);
            source.m_109911_();
            PoseStack playerPose = new PoseStack();
            playerPose.m_252880_(1100, 1050.0F, 100.0F);
            playerPose.m_85841_(140.0F, 140.0F, 140.0F);
            playerPose.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            // Phase 4 selects the venting attire shown in the third slot of the bottom row.
            player(playerPose, source, false, true, 4);
            source.m_109911_();
            UltronRig gauntlet = new UltronRig(false);
            gauntlet.details(true, true, false, false, 20.0F);
            PoseStack gauntletPose = new PoseStack();
            gauntletPose.m_252880_(1430, 1080.0F, 100.0F);
            gauntletPose.m_85841_(140.0F, 140.0F, 140.0F);
            gauntletPose.m_252781_(Axis.f_252436_.m_252977_(150.0F));
            // A second rotation tilts the gauntlet by -40 degrees after the 150-degree turn.
            gauntletPose.m_252781_(Axis.f_252529_.m_252977_(-40.0F));
            UltronClient.gauntlet(gauntlet, HumanoidArm.RIGHT, gauntletPose, source, 15728880);
            source.m_109911_();
            overlay.m_280056_(client.f_91062_, "GAUNTLET / FIRST-PERSON MESH", 1280, 1300, 0xFFB5C5D2, false);
            overlay.m_280056_(client.f_91062_, "KERNEL / LAYERED FOUNDRY HOUSING", 40, 1300, 0xFFB5C5D2, false);
            overlay.m_280056_(client.f_91062_, "SENTRY / SHARED CHASSIS", 480, 1300, 0xFFB5C5D2, false);
            overlay.m_280056_(client.f_91062_, "VENT / OPEN CHEST MANIFOLDS", 920, 1300, 0xFFB5C5D2, false);
            overlay.m_280056_(client.f_91062_, "Native Minecraft GPU asset render. Autonomous flight and combat poses; chassis and weapons reinforced.", 40, 1358, 0xFF7E93A7, false);
            overlay.m_280262_();
            // The capture image matches the target size; it copies the target's texture and writes
            // the result to ultron-preview.png.
            try (NativeImage capture = new NativeImage(1600, 1400, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                capture.m_85045_(0, false);
                capture.m_85122_();
                capture.m_85066_(Path.of("ultron-preview.png"));
            }
            System.out.println("SKIPZ_ULTRON_GPU_PASS: wide/slim front/three-quarter/rear, aimed cannon, masked front/profile/open face, Kernel, sentry and venting");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            RenderSystem.setShaderFogStart(fogStart);
            RenderSystem.setShaderFogEnd(fogEnd);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            // Releases the offscreen target and binds the client's main target again, so normal
            // rendering resumes.
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }

    /**
     * Renders 48 frames of one reused sentry rig, re-posed on every frame, on a 512 by 480 target.
     * The frames are saved as 00.png to 47.png under ultron-flight-frames.
     */
    static void flightFrames() {
        Minecraft client = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(512, 480, true, Minecraft.f_91002_);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        float start = RenderSystem.getShaderFogStart();
        float end = RenderSystem.getShaderFogEnd();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // The output directory is created inside the try block, so a failure here still passes
            // through the finally block that restores state.
            Files.createDirectories(Path.of("ultron-flight-frames"));
            RenderSystem.setShaderFogStart(100000.0F);
            RenderSystem.setShaderFogEnd(100001.0F);
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 512.0F, 480.0F, 0.0F,
                    -2000.0F, 2000.0F), VertexSorting.f_276633_);
            MultiBufferSource.BufferSource source = client.m_91269_().m_110104_();
            GuiGraphics overlay = new GuiGraphics(client, source);
            UltronRig rig = new UltronRig(false);
            for (int i = 0; i < 48; i++) {
                // The target is cleared and rebound every frame, so each capture contains only
                // that frame.
                target.m_83931_(0.025F, 0.033F, 0.043F, 1.0F);
                target.m_83954_(Minecraft.f_91002_);
                target.m_83947_(true);
                overlay.m_280056_(client.f_91062_, "ULTRON / AUTONOMOUS SENTRY", 22, 18, 0xFFEDB2A3, false);
                // phase runs from 0 to 1 inclusive. flight is the square of sin(π·phase): zero on
                // the first and last frame and near 1 in the middle, so i = 12 gives phase ≈ 0.255
                // and flight ≈ 0.52. bank follows one full sine cycle, scaled by flight.
                float phase = i / 47.0F;
                float flight = (float) Math.pow(Math.sin(phase * Math.PI), 2.0);
                float bank = (float) Math.sin(phase * Math.PI * 2.0) * 0.26F * flight;
                // recoil is zero through i = 15 and ramps up to 1 at i = 20. It holds at 1 until i
                // = 36, then falls back and is zero from i = 41 on. For example, i = 18 gives 0.6
                // × 1 = 0.6.
                float recoil = Mth.m_14036_((i - 15) / 5.0F, 0.0F, 1.0F)
                        * Mth.m_14036_((41 - i) / 5.0F, 0.0F, 1.0F);
                // Recoil is tested first, so frames with recoil above 0.1 get the aim label even
                // when flight is also high.
                overlay.m_280056_(client.f_91062_, recoil > 0.1 ? "TRACK / AIM / RECOIL" : flight > 0.3 ? "CRUISE / BANK" : "PATROL / STABILISE", 22, 39, 0xFFA8B7C5, false);
                overlay.m_280262_();
                Lighting.m_166384_();
                RenderSystem.setShaderLights(new Vector3f(0.3F, 1.0F, 1.0F).normalize(),
                        new Vector3f(-0.4F, 0.6F, 1.0F).normalize());
                // While recoil exceeds 0.6, the seventh argument cycles 8, 7, … 1 through i % 8 (i
                // = 24 gives 8, i = 25 gives 7). The last flag switches on from frame 28 onward.
                rig.dronePose(i * 1.25F, flight, bank, flight * 0.25F,
                        (float) Math.sin(phase * Math.PI * 2.0) * 12.0F, -6.0F, recoil > 0.6 ? 8 - i % 8 : 0.0F,
                        recoil, false, i >= 28);
                PoseStack pose = new PoseStack();
                pose.m_252880_(256.0F, 146.0F, 100.0F);
                pose.m_85841_(164.0F, 164.0F, 164.0F);
                pose.m_252781_(Axis.f_252436_.m_252977_(150.0F));
                mesh(pose, source, rig);
                source.m_109911_();
                overlay.m_280056_(client.f_91062_, "Native model animation / asset preview / 0.55.0", 22, 452, 0xFF7F94A7, false);
                overlay.m_280262_();
                try (NativeImage capture = new NativeImage(512, 480, false)) {
                    RenderSystem.bindTexture(target.m_83975_());
                    capture.m_85045_(0, false);
                    capture.m_85122_();
                    // Locale.ROOT keeps the two-digit, zero-padded file names independent of the
                    // system locale.
                    capture.m_85066_(Path.of("ultron-flight-frames",
                            String.format(Locale.ROOT, "%02d.png", i)));
                }
            }
            System.out.println("SKIPZ_ULTRON_ANIMATION_PASS: 48 native flight/bank/aim/recoil/deployment frames");
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        } finally {
            RenderSystem.setShaderFogStart(start);
            RenderSystem.setShaderFogEnd(end);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
