/*
 * Checks and renders the Starfire client assets once, then writes a still preview image. smoke()
 * loads the twelve icons, builds effect and foot-stream meshes into standalone buffers, fails fast
 * on bad output, and then sets pending. The client tick listener draws on a later END-phase tick
 * once its two client checks pass, so smoke() must run first. draw() renders into an offscreen
 * 1440x1020 target under a temporary orthographic projection, reads the pixels back to a PNG, and
 * restores the saved projection and model-view state in its finally block.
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
import net.milator.StarfireNetwork;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class StarfirePreview {
    /**
     * Set by smoke() and cleared by tick() before draw() runs, so a failing draw is not retried on
     * every later tick.
     */
    static boolean pending;
    /**
     * Each key names both an icon file under textures/icon/starfire/ and the label drawn under
     * that icon, so adding a key adds one checked icon and one preview column.
     */
    static final String[] KEYS = {"physiology", "flight", "bolts", "focus", "charged", "barrage", "eyes",
            "strike", "starburst", "boost", "mastery", "dismiss"};

    /**
     * Any failure surfaces as IllegalStateException, with an IOException wrapped as its cause.
     */
    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        for (String key : KEYS) {
            try (InputStream source = client.m_91098_()
                    .m_215595_(new ResourceLocation("sbs", "textures/icon/starfire/" + key + ".png"));
                 NativeImage image = NativeImage.m_85058_(source)) {
                // Every icon must be exactly 16 by 16, which matches the 16x16 source region later
                // blitted in draw().
                if (image.m_84982_() != 16 || image.m_85084_() != 16) {
                    throw new IllegalStateException("Starfire icon size");
                }
            } catch (IOException failure) {
                throw new IllegalStateException(failure);
            }
        }
        // Six effect kinds (0 to 5) times three aim vectors gives the eighteen meshes reported at
        // the end, including a zero aim and a nearly flat one.
        for (int kind = 0; kind <= 5; kind++) {
            for (Vec3 aim : new Vec3[] {Vec3.f_82478_, new Vec3(0, 4, 0), new Vec3(5, 0.1, 0)}) {
                // Each case gets a fresh 65536-byte builder, so a broken mesh cannot leak vertices
                // into the next case.
                BufferBuilder stream = new BufferBuilder(1 << 16);
                stream.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                // The effect starts at the origin with age 30 and is viewed from z = 8, the same
                // camera point draw() passes for its effect renders.
                StarfireClient.geometry(new PoseStack(), stream,
                        new StarfireNetwork.Fx(UUID.randomUUID(), kind, Vec3.f_82478_, aim, 30),
                        new Vec3(0, 0, 8), 10);
                BufferBuilder.RenderedBuffer mesh = stream.m_231175_();
                if (mesh.m_231198_().f_85734_() == 0) {
                    throw new IllegalStateException("Missing Starfire effect");
                }
                // The reads below assume 16 bytes per vertex with three floats first; for example
                // vertex 2, float 1 sits at byte 2*16 + 1*4 = 36.
                ByteBuffer bytes = mesh.m_231196_().order(ByteOrder.nativeOrder());
                for (int v = 0; v < mesh.m_231198_().f_85734_(); v++) {
                    for (int c = 0; c < 3; c++) {
                        if (!Float.isFinite(bytes.getFloat(v * 16 + c * 4))) {
                            throw new IllegalStateException("Invalid Starfire vertex");
                        }
                    }
                }
                mesh.m_231200_();
            }
        }
        // Render the flight stream of both legs for wide and slim player models
        // at two leg angles.
        for (boolean slim : new boolean[] {false, true}) {
            for (float leg : new float[] {0f, 1.3f}) {
                // A fresh model per case keeps the leg angle set below from carrying over; 2 model
                // widths times 2 angles times 2 parts gives eight meshes.
                PlayerModel model = RogueClient.model(slim, 0);
                // Only this one part is raised, so at 1.3 the two parts rendered below are checked
                // at different angles.
                model.f_102814_.f_104203_ = leg;
                for (ModelPart part : new ModelPart[] {
                        model.f_102814_, model.f_102813_}) {
                    BufferBuilder stream = new BufferBuilder(1 << 16);
                    stream.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                    FlightVisuals.foot(part, new PoseStack(), stream, 5, 30, .8);
                    BufferBuilder.RenderedBuffer mesh = stream.m_231175_();
                    if (mesh.m_231198_().f_85734_() == 0) {
                        throw new IllegalStateException("Missing Starfire foot stream");
                    }
                    mesh.m_231200_();
                }
            }
        }
        // Reaching this line means all three checks passed, since each failure throws first.
        System.out.println("SKIPZ_STARFIRE_CLIENT_PASS: twelve icons, eighteen finite effect meshes, eight animated-foot meshes; original appearance");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Drawing waits for the END phase and for both client checks, so the preview is taken at a
        // stable point in the frame rather than inside smoke().
        if (event.phase == TickEvent.Phase.END && pending
                && client.m_91265_() == null && GameRenderer.m_172811_() != null) {
            pending = false;
            draw();
            client.m_91395_();
        }
    }

    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        // The target size matches the ortho bounds and the readback image, so all three must
        // change together.
        TextureTarget target = new TextureTarget(1440, 1020, true, Minecraft.f_91002_);
        target.m_83931_(.025f, .045f, .035f, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied because the live matrix may be changed by the
        // setProjectionMatrix call below.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        PoseStack gameModelView = RenderSystem.getModelViewStack();
        // This extra model-view entry is paired with the call in the finally block, so the game's
        // own stack entry is left untouched.
        gameModelView.m_85836_();
        gameModelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
        // Top is 0 and bottom is 1020, so y grows downward like screen text, and the ±3000 depth
        // range leaves room for models scaled by 180.
        RenderSystem.setProjectionMatrix(new Matrix4f()
                .setOrtho(0, 1440, 1020, 0, -3000, 3000), VertexSorting.f_276633_);
        Lighting.m_166384_();
        MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
        GuiGraphics graphics = new GuiGraphics(client, buffers);
        graphics.m_280056_(client.f_91062_, "STARFIRE / HEART OF TAMARAN / 0.67.0", 28, 22, 0xffbcff86, false);
        graphics.m_280056_(client.f_91062_, "Joy in flight. Fury in your hands. Confidence when it matters. Your skin stays yours.", 28, 45, 0xffa5c9b3, false);
        graphics.m_280262_();

        // Steve (wide arms) and Alex (slim arms) with their stock skins.
        for (int i = 0; i < 2; i++) {
            PoseStack pose = new PoseStack();
            // The two figures stand 400 pixels apart, at x = 200 and x = 600, with labels offset
            // to 65 and 465.
            pose.m_252880_(200 + i * 400, 130, 200);
            pose.m_85841_(125, 125, 125);
            pose.m_252781_(Axis.f_252436_.m_252977_(-15));
            PlayerModel model = RogueClient.model(i == 1, 0);
            model.f_102610_ = false;
            model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(
                    new ResourceLocation("minecraft", i == 1
                            ? "textures/entity/player/slim/alex.png"
                            : "textures/entity/player/wide/steve.png"))),
                    15728880, OverlayTexture.f_118083_, 1, 1, 1, 1);
            // Flight streams from both feet, then an energy orb at each hand.
            for (ModelPart foot : new ModelPart[] {
                    model.f_102814_, model.f_102813_}) {
                FlightVisuals.foot(foot, pose, buffers.m_6299_(YakaTrailRenderType.LINE), 5, 30, .8);
            }
            for (ModelPart arm : new ModelPart[] {
                    model.f_102812_, model.f_102811_}) {
                pose.m_85836_();
                arm.m_104299_(pose);
                // The offset is one pixel (1/16) sideways for wide arms and half a pixel for slim
                // ones, mirrored per arm, and 0.65625 (10.5/16) along y; for Alex's first arm x is
                // 0.5/16 = 0.03125.
                pose.m_85837_((arm == model.f_102812_ ? 1 : -1) * (i == 1 ? 0.5 : 1.0) / 16.0, 0.65625, 0.0);
                // The untransformed origin expressed in the hand's local space.
                Vector3f tip = new Matrix4f(pose.m_85850_().m_252922_()).invert().transformPosition(new Vector3f());
                Vec3 handTip = new Vec3(tip.x, tip.y, tip.z);
                // After this shift the pose carries its local zero onto that origin, and the orb
                // is given zero and handTip as its two points.
                pose.m_85837_(handTip.f_82479_, handTip.f_82480_, handTip.f_82481_);
                StarfireClient.orb(pose, buffers.m_6299_(YakaTrailRenderType.LINE),
                        Vec3.f_82478_, handTip, 0.2, 30, 0.8f);
                // Closes the entry opened at the start of this arm iteration so the next arm
                // starts from the body pose.
                pose.m_85849_();
            }
            // The same two calls close every group, so each group's geometry and its label come
            // out in order before the next group begins.
            buffers.m_109911_();
            graphics.m_280056_(client.f_91062_, i == 0 ? "STEVE / NATIVE HANDS AND SOLES" : "ALEX / NATIVE HANDS AND SOLES", 65 + i * 400, 435, 0xffb8dab7, false);
            graphics.m_280262_();
        }
        graphics.m_280056_(client.f_91062_, "JOY / FASTER FLIGHT", 900, 160, 0xff9dff71, false);
        graphics.m_280056_(client.f_91062_, "FURY / BRIGHTER STARBOLTS", 900, 195, 0xffd0ffa3, false);
        graphics.m_280056_(client.f_91062_, "CONFIDENCE / STRENGTH AND ARMOUR", 900, 230, 0xffdba5d9, false);
        graphics.m_280056_(client.f_91062_, "NO SUIT OR FACE REPLACEMENT", 900, 300, 0xff9bb6a5, false);
        graphics.m_280262_();
        for (int index = 0; index < KEYS.length; index++) {
            // Columns are 116 pixels apart; the last of twelve starts at 30 + 11*116 = 1306 and at
            // triple scale is 48 pixels wide, ending at 1354, inside 1440.
            int x = 30 + index * 116;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(x, 480, 0);
            graphics.m_280168_().m_85841_(3, 3, 3);
            graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/starfire/" + KEYS[index] + ".png"),
                    0, 0, 0, 0, 16, 16, 16, 16);
            graphics.m_280168_().m_85849_();
            graphics.m_280056_(client.f_91062_, KEYS[index], x, 540, 0xffb7d9ac, false);
        }
        graphics.m_280262_();
        // The charged starbolt, then the contact, hook and starburst effects.
        PoseStack effect = new PoseStack();
        effect.m_252880_(65, 630, 100);
        // The negative y scale flips the effect's upward y to match the downward screen y of the
        // ortho projection.
        effect.m_85841_(180, -180, 180);
        effect.m_252880_(0, 0, 8);
        StarfireClient.geometry(effect, buffers.m_6299_(YakaTrailRenderType.LINE),
                new StarfireNetwork.Fx(UUID.randomUUID(), 1, Vec3.f_82478_,
                        new Vec3(6, .1, 0), 30), new Vec3(0, 0, 8), 5);
        buffers.m_109911_();
        graphics.m_280056_(client.f_91062_, "CHARGED STARBOLT / GREEN SHEATH, WHITE CORE, ANGULAR ENERGY", 30, 695, 0xffc7efab, false);
        graphics.m_280262_();
        for (int i = 0; i < 3; i++) {
            PoseStack effectPose = new PoseStack();
            effectPose.m_252880_(210 + i * 490, 840, 100);
            // The third effect, kind 5, is drawn at 35 instead of 80, so its larger starburst fits
            // the 490-pixel slot.
            effectPose.m_85841_(i == 2 ? 35 : 80, i == 2 ? -35 : -80, i == 2 ? 35 : 80);
            effectPose.m_252781_(Axis.f_252529_.m_252977_(35));
            effectPose.m_252880_(0, 0, 8);
            StarfireClient.geometry(effectPose, buffers.m_6299_(YakaTrailRenderType.LINE),
                    new StarfireNetwork.Fx(UUID.randomUUID(), new int[] {2, 3, 5}[i], Vec3.f_82478_,
                            new Vec3(0, 1, 0), 30), new Vec3(0, 0, 8), 12);
            buffers.m_109911_();
            graphics.m_280056_(client.f_91062_, new String[] {
                    "STARBOLT CONTACT / CYAN-GREEN SPARKS", "RIGHT HOOK / ENERGY SNAP",
                    "LET IT OUT / EXPANDING STARBURST"}[i], 30 + i * 480, 955, 0xffa9d3b1, false);
            graphics.m_280262_();
        }
        graphics.m_280056_(client.f_91062_, "Native Minecraft asset render. Gameplay effects only; no body, skin, costume, hair or permanent eye changes.", 28, 990, 0xff8fa99a, false);
        graphics.m_280262_();
        // The image matches the target size so the readback covers the whole frame.
        try (NativeImage image = new NativeImage(1440, 1020, false)) {
            RenderSystem.bindTexture(target.m_83975_());
            image.m_85045_(0, false);
            image.m_85122_();
            // The file is written relative to the process working directory.
            image.m_85066_(Path.of("starfire-preview.png"));
        }
        System.out.println("SKIPZ_STARFIRE_GPU_PASS: Steve/Alex, hand energy, flight streams, all icons and native combat effects rendered");
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        } finally {
            gameModelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.m_83930_();
            // The same bind call used on the preview target at the start now rebinds the client's
            // own target.
            client.m_91385_().m_83947_(true);
        }
    }

}
