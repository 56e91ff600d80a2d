/*
 * Renders one still preview of the Twice assets into an offscreen 1420×1000 target and writes it
 * to twice-army-preview.png. smoke only raises the pending flag. The client tick handler does the
 * drawing later, once per flag, at the end of a tick when m_91265_() is null and the GameRenderer
 * accessor returns non-null. draw saves the projection, vertex sorting and model-view stack and
 * swaps in a top-left orthographic view. It restores them in a finally block, along with rebinding
 * the main target, even if the PNG write fails.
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
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Renders the Twice army assets offscreen and saves them as a PNG preview. */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class TwicePreview {
    /**
     * Read and cleared only by tick, which resets it before drawing, so a failing draw is not
     * retried.
     */
    static boolean pending;

    public static void smoke() { pending = true; }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !pending || client.m_91265_() != null
                || GameRenderer.m_172811_() == null) return;
        pending = false;
        draw();
        // m_91395_ runs right after the preview is written, on the same tick.
        client.m_91395_();
    }

    static void body(PoseStack stack, MultiBufferSource buffers, int x, int y, float scale,
                     boolean slim, float emerge, float melt, int seed) {
        // A new pose is built here, so the stack argument plays no part in placement.
        PoseStack pose = new PoseStack();
        pose.m_252880_(x, y, 200f);
        pose.m_85841_(scale, scale, scale);
        // Parity of seed alternates the facing between 170° and 195°, so crowd neighbours don't
        // all look the same way.
        pose.m_252781_(Axis.f_252436_.m_252977_(seed % 2 == 0 ? 170f : 195f));
        PlayerModel<?> model = RogueClient.model(slim, 0f);
        model.f_102610_ = false;
        // seed%3−1 gives −1, 0 or 1, a head turn of −0.12, 0 or 0.12.
        model.f_102808_.f_104204_ = (seed % 3 - 1) * 0.12f;
        // The two f_104203_ pairs are set as opposite signs, and the second pair is scaled by 0.7,
        // so limbs swing in a mirrored stride.
        model.f_102814_.f_104203_ = seed % 2 == 0 ? -0.25f : 0.25f;
        model.f_102813_.f_104203_ = -model.f_102814_.f_104203_;
        model.f_102811_.f_104203_ = model.f_102814_.f_104203_ * 0.7f;
        model.f_102812_.f_104203_ = -model.f_102811_.f_104203_;
        if (emerge < 1f || melt > 0f) {
            pose.m_85836_();
            // The puddle is drawn inside its own push/pop, moved down 1.5 and flipped on y. The
            // body's later translate and squash therefore don't affect it.
            pose.m_85837_(0d, 1.5d, 0d);
            pose.m_85841_(1f, -1f, 1f);
            TwiceVisuals.puddle(pose, buffers.m_6299_(YakaTrailRenderType.LINE),
                    Math.max(1f - emerge, melt), seed);
            pose.m_85849_();
        }
        // A full, unmelted body (emerge 1, melt 0) gets no offset. Emerge 0.48 drops it by
        // 1.5·0.52=0.78 so the squashed body sits on the puddle.
        pose.m_85837_(0d, 1.5d * (1f - emerge * (1f - melt)), 0d);
        // Melt 0.66 with emerge 1 leaves 0.34 of the height and widens x/z by about 1.3.
        pose.m_85841_(1f + melt * 0.45f, Math.max(0.015f, emerge * (1f - melt)), 1f + melt * 0.45f);
        model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft",
                slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))),
                15728880, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
    }

    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        // The target's size matches both the orthographic bounds and the NativeImage below, so all
        // three must change together.
        TextureTarget target = new TextureTarget(1420, 1000, true, Minecraft.f_91002_);
        target.m_83931_(0.035f, 0.045f, 0.055f, 1f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // Copied so that the finally block can put the caller's projection back.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 1420, 1000, 0, -3000, 3000),
                    VertexSorting.f_276633_);
            Lighting.m_166384_();
            MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
            GuiGraphics gui = new GuiGraphics(client, buffers);
            gui.m_280056_(client.f_91062_, "TWICE / SAD MAN'S LEGION / 0.65.0", 30, 25, 0xffd1e4e5, false);
            gui.m_280056_(client.f_91062_, "48 real bodies / Shared orders / Paced waves / No recursive cloning", 30, 48, 0xff93b3b9, false);
            gui.m_280262_();

            for (int i = 0; i < 4; i++) {
                // Row of four showcase cases: index 1 is slim, index 2 is half emerged (0.48), and
                // index 3 is melting (0.66).
                body(new PoseStack(), buffers, 160 + i * 345, 150, 140f, i == 1, i == 2 ? 0.48f : 1f,
                        i == 3 ? 0.66f : 0f, i);
                buffers.m_109911_();
                gui.m_280056_(client.f_91062_, (new String[]{"MATCHING STEVE SKIN", "MATCHING ALEX SKIN",
                        "EMERGING FROM SLUDGE", "COLLAPSE AND MELT"})[i], 45 + i * 345, 400, 0xffbcd5d8, false);
            }
            gui.m_280056_(client.f_91062_, "THE CROWD / Soldiers share target selection; a front line fights while reserves screen the owner.", 30, 440, 0xffcbdfe0, false);
            gui.m_280262_();
            // 48 small bodies in four rows of twelve, 116 px apart across and 80 px down. Every
            // third index, starting at 0, uses the slim model.
            for (int index = 0; index < 48; index++) {
                body(new PoseStack(), buffers, 65 + (index % 12) * 116, 480 + index / 12 * 80, 38f,
                        index % 3 == 0, 1f, 0f, index);
            }
            buffers.m_109911_();

            String[] icons = {"double", "direct", "recall", "swap", "dismiss", "stability",
                    "endurance", "reserve", "combat", "parade", "legion"};
            // Same eleven names that TwiceDoubleRenderer.smoke checks, in a different order.
            for (int i = 0; i < icons.length; i++) {
                gui.m_280168_().m_85836_();
                gui.m_280168_().m_252880_(36 + i * 125, 845, 0f);
                // Scaling by 3 turns the 16×16 icon into a 48 px tile; the push/pop keeps the
                // scale off the label.
                gui.m_280168_().m_85841_(3f, 3f, 3f);
                gui.m_280163_(new ResourceLocation("sbs", "textures/icon/twice/" + icons[i] + ".png"),
                        0, 0, 0f, 0f, 16, 16, 16, 16);
                gui.m_280168_().m_85849_();
                gui.m_280056_(client.f_91062_, icons[i], 36 + i * 125, 905, 0xffabc7cc, false);
            }
            gui.m_280056_(client.f_91062_, "Native Minecraft asset preview; not a live army combat or server performance recording.", 30, 970, 0xff8aa9ae, false);
            gui.m_280262_();

            // Read back from the offscreen target's colour texture at full size. The relative path
            // writes into the process's working directory.
            try (NativeImage image = new NativeImage(1420, 1000, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("twice-army-preview.png"));
            }
            System.out.println("SKIPZ_TWICE_GPU_PASS: wide/slim bodies, emergence, melt, crowd and eleven icons rendered");
        } catch (IOException exception) {
            // Wraps the checked write failure so the tick handler's caller sees an unchecked
            // error.
            throw new IllegalStateException(exception);
        } finally {
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(projection, sorting);
            target.m_83930_();
            client.m_91385_().m_83947_(true);
        }
    }
}
