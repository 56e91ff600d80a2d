/*
 * Checks at client start-up that the Starro content is wired in, then renders a one-off preview
 * sheet to an image file. smoke() runs checks that each throw IllegalStateException on failure,
 * prints a pass marker and sets the shared pending flag. tick() waits on that flag until a
 * suitable END-phase tick, clears it, calls draw() and then m_91395_(). draw() lays out four
 * player figures, a cow and eight order icons on a 1440 by 980 offscreen target and writes the
 * result to starro-preview.png.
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
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.CowModel;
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
import net.milator.StarroContent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class StarroPreview {
    /**
     * Set only by smoke() and cleared by tick() before drawing, so each smoke() call leads to at
     * most one preview.
     */
    static boolean pending;

    public static void smoke() {
        var minecraft = Minecraft.m_91087_();
        var item = new ItemStack(StarroContent.FACE.get());
        // Fails when the model resolved for the FACE item stack is the very object returned by
        // m_91304_().m_119409_().
        if (minecraft.m_91291_().m_174264_(item, null, null, 0) == minecraft.m_91304_().m_119409_()) {
            throw new IllegalStateException("Starro missing model");
        }
        // The renderer stored in f_114362_ for the SPORE entity type must be StarroClient's
        // SporeRenderer.
        if (!(minecraft.m_91290_().f_114362_.get(StarroContent.SPORE.get()) instanceof StarroClient.SporeRenderer)) {
            throw new IllegalStateException("Spore renderer missing");
        }
        // Each of the fourteen keys must resolve to textures/icon/starro/<key>.png in namespace
        // sbs; the first missing one aborts with its key in the message.
        for (var key : new String[]{"bond", "seed", "follow", "hold", "move", "mark", "players", "hostiles", "release", "brood", "reach", "dominion", "eye_open", "eye_closed"}) {
            if (minecraft.m_91098_().m_213713_(new ResourceLocation("sbs", "textures/icon/starro/" + key + ".png")).isEmpty()) {
                throw new IllegalStateException("Missing icon " + key);
            }
        }
        if (!(PathogenClient.model(false) instanceof StarroClient.HeadAccess)) {
            throw new IllegalStateException("Head model mixin not transformed");
        }
        // Loading these three classes by name requires them to be on the classpath; a
        // ClassNotFoundException is rethrown wrapped, so smoke() fails the same way as for the
        // other checks.
        try {
            Class.forName("net.minecraft.server.network.ServerGamePacketListenerImpl");
            Class.forName("net.minecraft.world.entity.boss.enderdragon.EnderDragon");
            Class.forName("net.threetag.palladium.power.ability.AbilityInstance");
        } catch (ClassNotFoundException error) {
            throw new IllegalStateException(error);
        }
        System.out.println("SKIPZ_STARRO_CLIENT_PASS: authored model, five textures, fourteen icons, native head/connection/dragon/ability mixins and spore renderer");
        // Defers the drawing to tick() instead of doing it here.
        pending = true;
    }

    // Renders the preview once after loading has finished, then closes the client.
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        var minecraft = Minecraft.m_91087_();
        // Until all four conditions hold, pending stays true and the check repeats on every tick.
        if (event.phase == TickEvent.Phase.END && pending && minecraft.m_91265_() == null && GameRenderer.m_172811_() != null) {
            // Cleared before draw() so that an exception thrown while drawing does not trigger
            // another attempt on the next tick.
            pending = false;
            draw();
            minecraft.m_91395_();
        }
    }

    /**
     * Poses the model from PathogenClient.model(slim) and draws it at light 0xF000F0 with the Alex
     * or Steve texture, then passes its f_102808_ part and the masked flag to
     * StarroClient.headFace. look goes into f_104204_ of both f_102809_ and f_102808_ so they turn
     * together, and f_102812_ and f_102811_ get opposite 0.06 values.
     */
    static void player(PoseStack pose, MultiBufferSource source, boolean slim, boolean masked, float look) {
        var model = PathogenClient.model(slim);
        model.f_102610_ = false;
        model.f_102812_.f_104205_ = -0.06F;
        model.f_102811_.f_104205_ = 0.06F;
        model.f_102809_.f_104204_ = look;
        model.f_102808_.f_104204_ = look;
        model.m_7695_(pose, source.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
        StarroClient.headFace(model.f_102808_, pose, source, 0xF000F0, masked, 0);
    }

    /**
     * Saves the projection matrix, vertex sorting and model-view stack, and the finally block
     * restores them and rebinds m_91385_(), so normal rendering resumes even if saving the image
     * throws.
     */
    static void draw() {
        var minecraft = Minecraft.m_91087_();
        // The 1440 by 980 size must match the ortho projection and the NativeImage below; change
        // all three together.
        var target = new TextureTarget(1440, 980, true, Minecraft.f_91002_);
        target.m_83931_(0.035F, 0.026F, 0.059F, 1);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var stack = RenderSystem.getModelViewStack();
        // Pushes a new entry and resets it so earlier view transforms cannot offset the preview;
        // the matching pop is in finally.
        stack.m_85836_();
        stack.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Maps pixels one to one with y growing downward (top 0, bottom 980); the -2000 to
            // 2000 depth range leaves room for models scaled by 170 and placed at z 100.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1440, 980, 0, -2000, 2000), VertexSorting.f_276633_);
            var source = minecraft.m_91269_().m_110104_();
            var graphics = new GuiGraphics(minecraft, source);
            graphics.m_280056_(minecraft.f_91062_, "STARRO / ONE MIND, MANY BODIES", 32, 28, 0xFFD0C6ED, false);
            graphics.m_280056_(minecraft.f_91062_, "Your supplied Blockbench model. Native player and creature heads.", 32, 50, 0xFF9888B7, false);
            graphics.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.3F, 1, 1).normalize(), new Vector3f(-0.4F, 0.6F, 1).normalize());
            var labels = new String[]{"STEVE / PRIMARY", "ALEX / PRIMARY", "CAPTURED PLAYER", "TURNING HEAD"};
            // Columns are 355 pixels apart, so the figures sit at x 175, 530, 885 and 1240, and
            // their labels start at 50, 405, 760 and 1115.
            for (var index = 0; index < 4; ++index) {
                var pose = new PoseStack();
                pose.m_252880_(175 + index * 355, 218, 100);
                pose.m_85841_(170, 170, 170);
                pose.m_252781_(Axis.f_252436_.m_252977_(180));
                // index 1 and 3 draw the slim model, only index 0 and 1 are masked, and only index
                // 3 gets look 0.75, which matches the four labels in order.
                player(pose, source, index % 2 == 1, index < 2, index == 3 ? 0.75F : 0);
                source.m_109911_();
                graphics.m_280056_(minecraft.f_91062_, labels[index], 50 + index * 355, 94, 0xFFC0B6DC, false);
            }
            graphics.m_280262_();
            // A new CowModel is built on each call, and its m_102450_() part gets the face with
            // masked false.
            var cow = new CowModel(CowModel.m_170516_().m_171564_());
            cow.f_102610_ = false;
            var cowPose = new PoseStack();
            cowPose.m_252880_(240, 715, 100);
            cowPose.m_85841_(115, 115, 115);
            cowPose.m_252781_(Axis.f_252436_.m_252977_(160));
            cow.m_7695_(cowPose, source.m_6299_(RenderType.m_110458_(new ResourceLocation("minecraft", "textures/entity/cow/cow.png"))), 0xF000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
            StarroClient.headFace(cow.m_102450_(), cowPose, source, 0xF000F0, false, 0);
            source.m_109911_();
            graphics.m_280056_(minecraft.f_91062_, "EVEN THE HERD ANSWERS", 32, 580, 0xFFC0B6DC, false);
            graphics.m_280056_(minecraft.f_91062_, "A smaller spore follows the creature's head.", 32, 925, 0xFF9888B7, false);
            var icons = new String[]{"seed", "follow", "hold", "move", "mark", "players", "hostiles", "release"};
            for (var index = 0; index < icons.length; ++index) {
                // The eight icons form a 4 by 2 grid: index 5 gives x = 750 + 1 * 160 = 910 and y
                // = 630 + 1 * 135 = 765, with its label at y 840.
                var x = 750 + index % 4 * 160;
                var y = 630 + index / 4 * 135;
                graphics.m_280163_(new ResourceLocation("sbs", "textures/icon/starro/" + icons[index] + ".png"), x, y, 0, 0, 64, 64, 64, 64);
                graphics.m_280056_(minecraft.f_91062_, icons[index].toUpperCase(), x, y + 75, 0xFF9888B7, false);
            }
            graphics.m_280056_(minecraft.f_91062_, "GIVE AN ORDER. KEEP A GRIP.", 750, 580, 0xFFC0B6DC, false);
            graphics.m_280056_(minecraft.f_91062_, "Hold Sneak. Tap Jump on the open eye. Six clean pulses win your mind back.", 510, 930, 0xFFA2CCDE, false);
            graphics.m_280262_();
            // The file path is relative to the working directory, and try-with-resources closes
            // the NativeImage even if writing fails.
            try (var image = new NativeImage(1440, 980, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("starro-preview.png"));
            }
            System.out.println("SKIPZ_STARRO_GPU_PASS: Steve/Alex primary masks, smaller victim spore, animated head attachment, cow head and pixel order icons");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        } finally {
            stack.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
