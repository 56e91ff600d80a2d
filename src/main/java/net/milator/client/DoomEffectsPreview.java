/*
 * Renders a fixed 32-frame preview sheet of the Doom effects into a supplied render target and
 * saves each frame as a PNG. capture drives the loop: for each frame it draws the header text,
 * then three character models through character, then effect geometry on per-panel pose stacks
 * built by world, then the labels, and finally reads the pixels back. effect wraps
 * DoomEffects.geometry in a new Fx record, so effects can be drawn at any chosen age. All geometry
 * is drawn for the shared CAMERA position and goes through one buffer source obtained from
 * Minecraft.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.milator.DoomNetwork;

final class DoomEffectsPreview {
    /**
     * Fixed viewpoint handed to every DoomEffects call, so all panels are drawn as if seen from
     * the same point in front of the origin.
     */
    static final Vec3 CAMERA = new Vec3(0, 0, 8);
    /**
     * Builds a pose stack for one panel at depth 100 with the second scale factor negated;
     * character instead uses depth 200, all-positive scale and a 180-degree turn.
     */
    static PoseStack world(double x, double y, float scale) {
        PoseStack p = new PoseStack(); p.m_85837_(x, y, 100.0); p.m_85841_(scale, -scale, scale); return p;
    }
    /**
     * Draws the stock Steve texture on the RogueClient model when rogueModel is set, otherwise
     * delegates to DoomPreview.player, and ends the batch on buffers before returning so the
     * character is finished before effects are added.
     */
    static void character(MultiBufferSource.BufferSource buffers, double x, double y, float scale, boolean suit, float partial, boolean highlight, boolean rogueModel) {
        PoseStack p = new PoseStack(); p.m_85837_(x, y, 200.0); p.m_85841_(scale, scale, scale); p.m_252781_(Axis.f_252436_.m_252977_(180f));
        if (rogueModel) {
            PlayerModel m = RogueClient.model(false, 0.01f); m.f_102610_ = false;
            VertexConsumer v = buffers.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft","textures/entity/player/wide/steve.png")));
            m.m_7695_(p, v, 0xF000F0, OverlayTexture.f_118083_, 1f,1f,1f,1f);
        } else DoomPreview.player(p, buffers, suit, partial, false, highlight);
        buffers.m_109911_();
    }
    /**
     * Each call creates an Fx with a random UUID, so no two drawn effects share an id.
     */
    static void effect(PoseStack p, VertexConsumer v, int kind, Vec3 a, Vec3 b, int life, float age) {
        DoomEffects.geometry(p, v, new net.milator.DoomNetwork.Fx(UUID.randomUUID(), kind, a, b, life), CAMERA, age);
    }
    static void capture(RenderTarget target) throws IOException {
        Minecraft mc = Minecraft.m_91087_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        GuiGraphics g = new GuiGraphics(mc, buffers);
        Path dir = Path.of("doom-sorcery-animation");
        Files.createDirectories(dir);
        // t advances 2 per frame, so frames 0 to 31 cover t from 0 to 62; loop wraps at 18, giving
        // ages 0, 2, …, 16 that repeat every 9 frames to match the 18-tick lifetime passed below.
        for (int f = 0; f < 32; f++) {
            float t = f * 2.0f;
            float loop = t % 18.0f;
            target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
            g.m_280056_(mc.f_91062_, "DOCTOR DOOM / SCIENCE AND SORCERY / 0.60.0", 28, 24, 0xFFE7DDAF, false);
            g.m_280056_(mc.f_91062_, "Hold to fire. Move through the invocation. A left hand full of suns; a gauntlet still free.", 28, 46, 0xFF9CBBA5, false);
            g.m_280262_();

            character(buffers, 340, 420, 165, false, t, true, false);
            character(buffers, 970, 325, 150, true, t, false, false);
            character(buffers, 1370, 350, 120, false, t, false, true);
            VertexConsumer v = buffers.m_6299_(YakaTrailRenderType.LINE);

            PoseStack suns = world(340, 667.5, 165);
            // from frame 10 on, one more sun is spent every three frames
            int seven = f < 10 ? 0 : Math.min(7, (f - 10) / 3);
            // The mask keeps the low seven bits after shifting out the spent suns: 0 gives 127, 3
            // gives 1016 & 127 = 120 (four suns left), 7 gives 0; opacity ramps with f/6 over the
            // first six frames to a cap of 0.95.
            DoomEffects.constellation(suns, v, Vec3.f_82478_, 0, CAMERA, (127 << seven) & 0x7F, t, Math.min(1f, f / 6f) * 0.95f);
            DoomEffects.seal(suns, v, new Vec3(-0.45, 1.5, 0.35), new Vec3(0,0,1), CAMERA, 0.28, t, 0.8f);
            // Launches a projectile from the sun just spent, aged 0, 4 or 8 across the three
            // frames of each step; it stops once all seven are gone.
            if (f >= 10 && seven < 7) effect(suns, v, 4, DoomEffects.sunAt(Vec3.f_82478_, 0, seven), new Vec3(2.4, 1.6, 0), 18, (f - 10) % 3 * 4);

            PoseStack aegis = world(970, 550, 150);
            DoomEffects.shield(aegis, v, new Vec3(0, 1, 0), CAMERA, t, 1.0f);
            // Shows the hit effect in the first half of each 16-frame cycle only, with age equal
            // to f % 16, so 0 through 7 of its 16-tick life.
            if (f % 16 < 8) effect(aegis, v, 12, new Vec3(0, 1, 0), new Vec3(0.6, 1, 1), 16, f % 16);

            PoseStack equipped = world(1370, 530, 120);
            effect(equipped, v, 3, Vec3.f_82478_, new Vec3(0, 1.95, 0), 90, t);
            DoomEffects.diamond(equipped, v, new Vec3(0, 2.35, 0), new Vec3(1,0,0), new Vec3(0,1,0), CAMERA, 0.16, 0.8f, 0xF0CF76);

            PoseStack foe = world(65, 825, 95);
            effect(foe, v, 0, Vec3.f_82478_, new Vec3(1,0,0), 18, loop);
            effect(foe, v, 1, Vec3.f_82478_, new Vec3(4,0,0), 18, loop);
            effect(foe, v, 5, new Vec3(4,0,0), new Vec3(4,0,0), 18, loop);
            PoseStack victim = world(580, 825, 95);
            effect(victim, v, 10, Vec3.f_82478_, new Vec3(1,0,0), 18, loop);
            effect(victim, v, 2, Vec3.f_82478_, new Vec3(4,0,0), 18, loop);
            effect(victim, v, 11, new Vec3(4,0,0), new Vec3(4,0,0), 18, loop);
            PoseStack recall = world(1160, 910, 110);
            effect(recall, v, 6, Vec3.f_82478_, new Vec3(2.3, 0, 0), 36, t % 36);
            PoseStack repair = world(300, 1060, 100);
            DoomEffects.repair(repair, v, Vec3.f_82478_, CAMERA, t, f / 31f);
            PoseStack mechs = world(800, 1000, 130);
            DoomEffects.seal(mechs, v, Vec3.f_82478_, new Vec3(0, 0.5, 1), CAMERA, 0.6, -t, 0.8f);
            // Ends the effect batch before the labels are drawn, so the text lands after the
            // geometry.
            buffers.m_109911_();

            g.m_280056_(mc.f_91062_, "SEVEN SUNS / A MOVING CONSTELLATION", 80, 680, 0xFFDFD6A0, false);
            g.m_280056_(mc.f_91062_, "AEGIS / FACETED ENERGY SHELL", 780, 620, 0xFFB8CFBB, false);
            g.m_280056_(mc.f_91062_, "KNEEL BEFORE DOOM", 1245, 620, 0xFFDFD6A0, false);
            g.m_280056_(mc.f_91062_, "GAUNTLET / CRISP CORE AND IMPACT", 45, 900, 0xFFB8CFBB, false);
            g.m_280056_(mc.f_91062_, "BALEFIRE / BRAIDED FLAME AND RUNES", 560, 900, 0xFFDFD6A0, false);
            g.m_280056_(mc.f_91062_, "CHRONAL RECALL / DECOY", 1150, 960, 0xFFB8CFBB, false);
            g.m_280056_(mc.f_91062_, "FIELD RECONSTRUCTION", 180, 1080, 0xFFB8CFBB, false);
            g.m_280056_(mc.f_91062_, "CHRONAL ADDRESS", 705, 1080, 0xFFDFD6A0, false);
            g.m_280056_(mc.f_91062_, "Exact native Minecraft assets and effect meshes. Asset preview, not a multiplayer recording.", 28, 1100, 0xFF728E7C, false);
            g.m_280262_();

            // The image size is fixed at 1600 by 1120, and try-with-resources releases the native
            // buffer after each frame.
            try (NativeImage image = new NativeImage(1600, 1120, false)) {
                RenderSystem.bindTexture(target.m_83975_()); image.m_85045_(0,false); image.m_85122_();
                image.m_85066_(dir.resolve(String.format("%02d.png", f)));
                // Frame 12 is also saved a second time as the single still preview.
                if (f == 12) image.m_85066_(Path.of("doom-sorcery-preview.png"));
            }
        }
        System.out.println("SKIPZ_DOOM_SORCERY_GPU_PASS: 32 native seven-sun, rune, ward, projectile, impact, repair and chronal frames");
    }
}
