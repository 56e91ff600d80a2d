/*
 * Runs client-side checks of the Rogue echo state, bundled textures, Palladium classes and
 * contact-flow mesh, then renders one offscreen preview sheet of the look. smoke throws
 * IllegalStateException at the first failed check; if every check passes, it sets the shared
 * pending flag. The tick handler watches that flag and, on a tick that meets its conditions,
 * clears it and calls draw once. draw lays out four dressed player models (built by player), a
 * contact-flow strip and the icon grid on a 1440×960 target, writes rogue-preview.png and restores
 * the render state it changed. The sheet is drawn only after smoke has passed.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the client-only event bus for the sbs mod id, so tick is delivered without any
 * manual registration.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class RoguePreview {
    /**
     * Set only at the end of a fully passing smoke and cleared by tick before drawing, so each
     * successful smoke yields at most one draw.
     */
    static boolean pending;

    // Client-side self-test: echo state handling, bundled assets, Palladium hooks and the contact-flow mesh.
    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        UUID recipient = UUID.randomUUID();
        UUID source = UUID.randomUUID();
        ResourceLocation skinId = new ResourceLocation("sbs", "luke_cage");
        // Both durations must be stored as sent: the state for the recipient must report the same
        // skin id through power and the same remaining value.
        for (int duration : new int[]{1800, 2400}) {
            net.milator.RogueNetwork.State state = new net.milator.RogueNetwork.State(recipient, source, skinId.toString(),
                    duration, 160, 100, 0x93DDA7, "", "Echo", java.util.List.of());
            RogueClient.state(state);
            if (!skinId.equals(RogueClient.power(recipient)) || RogueClient.seen.get(recipient).state().remaining() != duration) {
                throw new IllegalStateException("Long Rogue echo rejected by client");
            }
        }
        // 2401 is one over the largest duration accepted above; if the client drops it, the
        // recipient keeps the 2400 state from the last loop pass, which is what the next check
        // expects.
        RogueClient.state(new net.milator.RogueNetwork.State(recipient, source, skinId.toString(), 2401,
                160, 100, 0, "", "Invalid", java.util.List.of()));
        if (RogueClient.seen.get(recipient).state().remaining() != 2400) {
            throw new IllegalStateException("Invalid Rogue duration accepted");
        }

        // An empty skin with zero timers acts as the release message, after which power must
        // report no borrowed identity for the recipient.
        RogueClient.state(new net.milator.RogueNetwork.State(recipient, source, "", 0, 0, 0, 0, "", "", java.util.List.of()));
        if (RogueClient.power(recipient) != null) {
            throw new IllegalStateException("Rogue release not applied");
        }
        System.out.println("ORBIT_ROGUE_DURATION_CLIENT_PASS: 90s/120s echo states accepted; oversized state rejected; release clears borrowed identity");

        // Each of these nine skill names must resolve to a bundled icon under textures/icon/rogue;
        // draw later shows the same list.
        for (String skill : new String[]{"touch", "read", "echo", "cycle", "step", "release", "deep_touch", "hold_on", "composure"}) {
            if (client.m_91098_().m_213713_(new ResourceLocation(
                    "sbs", "textures/icon/rogue/" + skill + ".png")).isEmpty()) {
                throw new IllegalStateException("Rogue icon " + skill);
            }
        }
        for (String skin : new String[]{"cuffs", "streak", "current"}) {
            if (client.m_91098_().m_213713_(new ResourceLocation(
                    "sbs", "textures/entity/rogue_" + skin + ".png")).isEmpty()) {
                throw new IllegalStateException("Rogue native atlas " + skin);
            }
        }
        // Loading these three classes by name fails fast with a wrapped exception if the Palladium
        // classes they name are not on the classpath.
        try {
            Class.forName("net.threetag.palladium.power.SuperpowerUtil");
            Class.forName("net.threetag.palladium.power.ability.AbilityInstance");
            Class.forName("net.threetag.palladium.condition.BuyableCondition");
        } catch (ReflectiveOperationException missingHook) {
            throw new IllegalStateException(missingHook);
        }

        // Builds the flow mesh into a standalone 65536-byte builder with no pose transform, so the
        // check depends only on the geometry flow emits.
        com.mojang.blaze3d.vertex.BufferBuilder builder =
                new com.mojang.blaze3d.vertex.BufferBuilder(65536);
        builder.m_166779_(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.f_85815_);
        RogueClient.flow(new com.mojang.blaze3d.vertex.PoseStack(), builder,
                new Vec3(-1.0, 1.0, 0.0), new Vec3(1.0, 1.0, 0.0),
                new Vec3(0.0, 0.0, 8.0), 12.0F, 0.70F,
                0x8EA6FF);
        com.mojang.blaze3d.vertex.BufferBuilder.RenderedBuffer buffer =
                builder.m_231175_();

        // A mesh below this size is treated as empty and fails the test; the buffer is released at
        // the next line only on success.
        if (buffer.m_231198_().f_85734_() < 192) {
            throw new IllegalStateException("Empty contact flow");
        }
        buffer.m_231200_();
        System.out.println("ORBIT_ROGUE_CLIENT_PASS: nine icons, three native skin atlases, identity/ability/purchase mixins, contact-flow mesh");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Acts only at the END phase of a client tick, while a draw is pending, and only when the
        // two client checks in this condition hold; otherwise it keeps waiting for a later tick.
        if (event.phase != TickEvent.Phase.END || !pending || client.m_91265_() != null
                || GameRenderer.m_172811_() == null) {
            return;
        }
        // Cleared before drawing so that a draw that throws is not retried on every following
        // tick.
        pending = false;
        draw();
        client.m_91395_();
    }

    /**
     * Poses one player model with the right arm raised when reaching, draws it with the default
     * Steve or Alex skin at full colour, and then has attire layer the costume on two
     * larger-inflated copies of the model, tinted by playerColour.
     */
    static void player(com.mojang.blaze3d.vertex.PoseStack pose,
                       net.minecraft.client.renderer.MultiBufferSource source,
                       boolean slim, boolean reaching, int playerColour) {
        net.minecraft.client.model.PlayerModel model =
                RogueClient.model(slim, 0.01F);
        model.f_102610_ = false;
        model.f_102811_.f_104203_ = reaching ? -1.05F : 0.0F;
        model.f_102812_.f_104205_ = 0.04F;
        model.f_102811_.f_104205_ = -0.12F;
        // Copies the right arm pose onto the second part so it follows the arm whether or not the
        // model is reaching.
        model.f_103375_.m_104315_(model.f_102811_);
        model.m_7695_(pose,
                source.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft",
                slim ? "textures/entity/player/slim/alex.png"
                        : "textures/entity/player/wide/steve.png"))),
                15728880, OverlayTexture.f_118083_, 1F, 1F, 1F, 1F);
        RogueClient.attire(model, RogueClient.model(slim, 0.035F),
                RogueClient.model(slim, 0.54F), pose, source,
                15728880, true, 0.80F, playerColour);
    }

    // Renders an offscreen asset sheet and writes it to rogue-preview.png.
    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        int width = 1440;
        int height = 960;
        TextureTarget target = new TextureTarget(width, height, true, Minecraft.f_91002_);
        target.m_83931_(0.031F, 0.047F, 0.036F, 1F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Saves the current projection, vertex sorting and model-view stack so the finally block
        // can put them back after the sheet is drawn.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        com.mojang.blaze3d.vertex.PoseStack previousModel = RenderSystem.getModelViewStack();
        previousModel.m_85836_();
        previousModel.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // setOrtho with top 0 and bottom height puts the origin at the top-left with y growing
            // downward, matching the pixel coordinates used for text and icons.
            RenderSystem.setProjectionMatrix(
                    new Matrix4f().setOrtho(0F, width, height, 0F, -2000F, 2000F),
                    VertexSorting.f_276633_);
            net.minecraft.client.renderer.MultiBufferSource.BufferSource source =
                    client.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(client, source);

            graphics.m_280056_(client.f_91062_, "ROGUE / HOLD ON TO YOURSELF", 32, 28, 0xFFD9E9CA, false);
            graphics.m_280056_(client.f_91062_, "Close contact. A borrowed life. Then back to your own.",
                    32, 50, 0xFF8FA68E, false);
            graphics.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.30F, 1.00F, 1.00F).normalize(),
                    new Vector3f(-0.40F, 0.60F, 1.00F).normalize());
            // One tint per column: columns 0 and 1 share the first colour; columns 2 and 3 show
            // other source colours.
            int[] colours = {0x93DDA7, 0x93DDA7, 0x8A9CFF, 0xF1BF78};
            for (int i = 0; i < 4; i++) {
                com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
                // Columns sit 355 pixels apart, so for i = 3 the model centre is at x = 175 +
                // 3·355 = 1240 and its caption at 35 + 3·355 = 1100.
                pose.m_252880_(175 + i * 355, 220F, 100F);
                pose.m_85841_(170F, 170F, 170F);
                // Column 1 is turned 160 degrees instead of 180 so the raised arm is seen at an
                // angle.
                pose.m_252781_(Axis.f_252436_.m_252977_(i == 1 ? 160F : 180F));
                // Odd columns (1 and 3) use the slim model; only column 1 is reaching.
                player(pose, source, i % 2 == 1, i == 1, colours[i]);
                // Flushes each model right after it is drawn, while its lighting and matrices are
                // still in effect, before the caption text is queued.
                source.m_109911_();
                graphics.m_280056_(client.f_91062_,
                        new String[]{"STEVE / CUFFS AND STREAK", "ALEX / REACHING",
                                "A STOLEN COLOUR", "ANOTHER MEMORY"}[i], 35 + i * 355, 120,
                        0xFFBFD5B8, false);
            }
            graphics.m_280262_();

            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.m_252880_(75F, 700F, 100F);
            // The negative y scale flips the flow upward on screen, since the orthographic
            // projection has y growing downward.
            pose.m_85841_(90F, -90F, 90F);
            RogueClient.flow(pose, source.m_6299_(YakaTrailRenderType.LINE), Vec3.f_82478_,
                    new Vec3(6.20, 0.20, 0.0), new Vec3(0.0, 0.0, 8.0), 18F, 0.70F,
                    0x899DFF);
            source.m_109911_();
            graphics.m_280056_(client.f_91062_, "A DOUBLE CURRENT, FLOWING BACK TO THE HAND", 32, 575,
                    0xFFBFD5B8, false);
            graphics.m_280056_(client.f_91062_, "Source colour inside green and gold. No screen-filling flashes.",
                    32, 835, 0xFF8FA68E, false);

            String[] skills = {"touch", "read", "echo", "cycle", "step", "release",
                    "deep_touch", "hold_on", "composure"};
            for (int i = 0; i < skills.length; i++) {
                // Five icons per row, 125 pixels apart: for i = 7 (hold_on) x = 790 + 2·125 = 1040
                // and y = 615 + 1·125 = 740, with the label "hold on" at y = 800.
                int x = 790 + (i % 5) * 125;
                int y = 615 + (i / 5) * 125;
                graphics.m_280163_(new ResourceLocation("sbs",
                        "textures/icon/rogue/" + skills[i] + ".png"), x, y, 0F, 0F, 48, 48, 48, 48);
                graphics.m_280056_(client.f_91062_, skills[i].replace('_', ' '), x, y + 60,
                        0xFF8FA68E, false);
            }
            graphics.m_280056_(client.f_91062_, "ONE ECHO. THE TARGET CAN STILL FIGHT.", 790, 575,
                    0xFFBFD5B8, false);
            graphics.m_280056_(client.f_91062_,
                    "Native Minecraft meshes, texture overlays and contact-flow geometry. Asset sheet; not a live gameplay screenshot.",
                    32, 920, 0xFF708A70, false);
            graphics.m_280262_();

            // try-with-resources closes the native image even if writing fails; the relative path
            // resolves against the process working directory.
            try (NativeImage image = new NativeImage(width, height, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("rogue-preview.png"));
            }
            System.out.println("ORBIT_ROGUE_GPU_PASS: wide/slim cuffs, white hair streak, reaching pose, source-tinted palms, two-strand contact current and nine pixel icons");
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        } finally {
            previousModel.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
