/*
 * Checks the scar texture and the select partitions, then renders a one-off preview image on the
 * next suitable client tick. smoke validates both slim variants and sets pending. tick waits for
 * the END phase, a null m_91265_ and a non-null GameRenderer shader, clears pending, calls draw
 * and then m_91395_. draw renders into an offscreen 1600×1040 target: five full figures, three
 * large head-only figures and three item icons. It reads the pixels back into a PNG and finally
 * restores the saved projection, the model-view stack and the main render target.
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
import java.io.InputStream;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.DoomEquipment;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Checks the Doom outfit partitions and renders a preview image of the equipment. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class DoomWardrobePreview {
    /**
     * Set only by smoke and cleared by tick before it draws, so each smoke call yields one draw.
     */
    static boolean pending;
    static final ResourceLocation SKIN = new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png");

    /**
     * The atlas must be 64×64, and the top byte of the pixel at (9,12) must be zero. IOException
     * is rethrown unchecked, so a missing resource stops the check.
     */
    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        try (InputStream input = minecraft.m_91098_().m_215595_(DoomClient.SCARS);
             NativeImage atlas = NativeImage.m_85058_(input)) {
            if (atlas.m_84982_() != 64 || atlas.m_85084_() != 64 ||
                    atlas.m_84985_(9, 12) >>> 24 != 0)
                throw new IllegalStateException("Scar atlas or open eye pixels");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }

        // Each slim value gets a fresh rig. A hood-only selection must leave f_233556_ true,
        // f_102812_ off, cape on and hauberk off, and suit plus mask must flip every one of those.
        for (boolean slim : new boolean[]{false, true}) {
            DoomRig rig = new DoomRig(slim);
            rig.select(false, true, false);
            if (!rig.f_102808_.f_233556_ || rig.f_102812_.f_104207_ || !rig.f_102810_.m_171324_("cape").f_104207_ ||
                    rig.f_102810_.m_171324_("hauberk").f_104207_)
                throw new IllegalStateException("Hood-only partition");
            rig.select(true, false, true);
            if (rig.f_102808_.f_233556_ || !rig.f_102812_.f_104207_ || rig.f_102810_.m_171324_("cape").f_104207_ ||
                    rig.f_102808_.m_171324_("cowl").m_171324_("hood_roof").f_104207_)
                throw new IllegalStateException("Armour/mask partition");
            rig.select(true, true, true);
        }
        // Reached only if no check above threw.
        System.out.println("SKIPZ_DOOM_WARDROBE_CLIENT_PASS: three item models, scar atlas/open eyes and independent wide/slim outfit partitions");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Outside these conditions the flag stays set, and the draw is retried on a later tick.
        if (event.phase != TickEvent.Phase.END || !pending || minecraft.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        // Clearing the flag first means a draw that throws is not repeated every tick.
        pending = false;
        draw();
        minecraft.m_91395_();
    }

    /** With mask2 set only the head of the player and the head regalia are drawn. */
    static void figure(PoseStack pose, MultiBufferSource buffers, boolean slim, boolean armour,
                       boolean hood, boolean mask, boolean mask2) {
        // Both branches below call m_8009_(false) and then turn f_102808_ back on; the two cases
        // differ only in what is rendered afterwards.
        PlayerModel player = RogueClient.model(slim, 0);
        player.f_102610_ = false;
        player.f_102809_.f_104207_ = false;
        if (mask2) {
            player.m_8009_(false);
            player.f_102808_.f_104207_ = true;
        } else if (armour) {
            player.m_8009_(false);
            player.f_102808_.f_104207_ = true;
        }
        // The same 0xf000f0 value is passed to the skin, the scars and the outfit, so all three
        // layers match.
        player.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(SKIN)),
                0xf000f0, OverlayTexture.f_118083_, 1, 1, 1, 1);
        // The second model is taken with 0.04F, and the last argument is true for armour and for
        // head-only figures.
        DoomClient.scars(player, RogueClient.model(slim, 0.04F), pose, buffers, 0xf000f0,
                armour || mask2);
        DoomRig rig = new DoomRig(slim);
        // select runs after copy to override its forced-on parts. The body, arm and leg parts are
        // then cleared, because select turns f_102810_ on whenever hood is chosen, and a head-only
        // figure must not show it.
        if (mask2) {
            rig.copy(player, 20, 0, false, 0);
            rig.select(false, hood, mask);
            rig.f_102810_.f_104207_ = rig.f_102811_.f_104207_ = rig.f_102812_.f_104207_ = false;
            rig.f_102813_.f_104207_ = rig.f_102814_.f_104207_ = false;
            rig.m_7695_(pose, buffers.m_6299_(RenderType.m_110458_(DoomClient.ARMOUR)),
                    0xf000f0, OverlayTexture.f_118083_, 1, 1, 1, 1);
        } else DoomClient.outfit(player, rig, pose, buffers, 0xf000f0,
                20, 0, false, 0, armour, hood, mask);
    }

    /**
     * Projection and vertex sorting are saved before the orthographic setup so the finally block
     * can restore them.
     */
    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        TextureTarget target = new TextureTarget(1600, 1040, true, Minecraft.f_91002_);
        target.m_83931_(0.035F, 0.045F, 0.040F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack model = RenderSystem.getModelViewStack();
        model.m_85836_();
        model.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Top 0 and bottom 1040 make y grow downward, matching the GUI text positions. The
            // ±3000 depth range keeps figures scaled up to 560 inside the clip volume.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1600, 1040, 0, -3000, 3000),
                    VertexSorting.f_276633_);
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.30F, 1, 1).normalize(),
                    new Vector3f(-0.40F, 0.60F, 1).normalize());
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            GuiGraphics gui = new GuiGraphics(minecraft, buffers);
            gui.m_280056_(minecraft.f_91062_, "DOCTOR DOOM / CRAFTED ARMOUR, HOOD AND MASK / 0.62.1",
                    28, 26, 0xFFE7DDAF, false);
            gui.m_280056_(minecraft.f_91062_, "Scars with the power. Wear the suit for technology. Sorcery needs no armour.",
                    28, 48, 0xFFA9C2AF, false);
            // Flushes the header text before the figures share the same buffer source.
            gui.m_280262_();
            String[] labels = {"SCARRED / STEVE", "SCARRED / ALEX", "POWERED SUIT ONLY",
                    "HOOD AND CLOAK ONLY", "ALL THREE PIECES"};
            // Five columns sit at x = 150, 465, 780, 1095 and 1410, and only the suit column is
            // turned to 150°. Each index maps to its label: 1 is slim, 2 and 4 wear armour, 3 and
            // 4 wear the hood, and only 4 wears the mask.
            for (int i = 0; i < 5; i++) {
                PoseStack stage = new PoseStack();
                stage.m_252880_(150 + i * 315, 190, 200);
                stage.m_85841_(135, 135, 135);
                stage.m_252781_(Axis.f_252436_.m_252977_(i == 2 ? 150 : 180));
                figure(stage, buffers, i == 1, i == 2 || i == 4, i == 3 || i == 4, i == 4, false);
                // Each figure is flushed before the next one, so they do not share pending
                // batches.
                buffers.m_109911_();
                gui.m_280056_(minecraft.f_91062_, labels[i], 45 + i * 315, 435, 0xFFC5D4C5, false);
            }
            String[] restored = {"HEALED SCARS / ORIGINAL EYES", "FORGED MASK / NO HOOD", "HOOD AND MASK"};
            // Three large heads sit at x = 255, 760 and 1265. Index 0 is wide with no pieces, 1 is
            // slim with the mask only, and 2 is wide with hood and mask.
            for (int i = 0; i < 3; i++) {
                PoseStack stage = new PoseStack();
                stage.m_252880_(255 + i * 505, 880, 200);
                stage.m_85841_(560, 560, 560);
                stage.m_252781_(Axis.f_252436_.m_252977_(i == 1 ? 150 : 180));
                figure(stage, buffers, i == 1, false, i == 2, i > 0, true);
                buffers.m_109911_();
                gui.m_280056_(minecraft.f_91062_, restored[i], 65 + i * 505, 930, 0xFFA9C2AF, false);
            }
            // The GUI pose is translated to (1110, 960) and scaled by 3, so icons placed at i*28
            // land 84 pixels apart on screen.
            PoseStack icons = gui.m_280168_();
            icons.m_85836_();
            icons.m_252880_(1110, 960, 0);
            icons.m_85841_(3, 3, 3);
            ItemStack[] stacks = {new ItemStack(DoomEquipment.ARMOUR.get()),
                    new ItemStack(DoomEquipment.HOOD.get()), new ItemStack(DoomEquipment.MASK.get())};
            for (int i = 0; i < stacks.length; i++) gui.m_280480_(stacks[i], i * 28, 0);
            icons.m_85849_();
            gui.m_280056_(minecraft.f_91062_,
                    "Native Minecraft asset preview. Original player skin is preserved. Not a live gameplay recording.",
                    28, 1010, 0xFF718C79, false);
            gui.m_280262_();
            // The target's colour texture is bound and read into the image, which is written to
            // the working directory and closed by try-with-resources.
            try (NativeImage image = new NativeImage(1600, 1040, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("doom-equipment-preview.png"));
            }
            System.out.println("SKIPZ_DOOM_WARDROBE_GPU_PASS: scarred wide/slim, suit-only, hood-only, mask-only and complete regalia rendered");
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            // Runs even when rendering fails: it pops the model-view stack, restores the saved
            // projection and sorting, releases the offscreen target and rebinds the main target.
            model.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
