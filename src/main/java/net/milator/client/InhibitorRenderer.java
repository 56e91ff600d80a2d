/*
 * Draws a progress indicator over a worn item, plus a one-time self-check that renders it
 * offscreen. The curio render entry point turns the stack's "elapsed", "stamp" and "finished" tags
 * into a 0 to 1 progress value, worn places it against the model part f_102808_, and draw renders
 * the item followed by ten fill bars and a status square. smoke checks that both inhibitor items
 * have a model and a curio renderer, then sets preview; the next qualifying client tick renders
 * chips and two player models into an 800x480 target, counts indicator-coloured pixels and writes
 * a PNG.
 */
package net.milator.client;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.InhibitorItem;
import net.milator.SidewaysMod;

import org.joml.Matrix4f;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.CuriosRendererRegistry;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/**
 * Subscribed on the client side for mod id "sbs", so the static tick method receives client tick
 * events.
 */
@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class InhibitorRenderer implements ICurioRenderer {
    /**
     * One shared static buffer source over a 4096-byte builder; draw writes the item and all bar
     * quads here, whatever buffers the caller passes in.
     */
    static final MultiBufferSource.BufferSource CHIP_BUFFERS = MultiBufferSource.m_109898_(new BufferBuilder(4096));
    /**
     * Set by smoke and cleared by tick before preview runs, so each smoke call leads to at most
     * one preview.
     */
    static boolean preview;

    @Override
    public <T extends LivingEntity, M extends EntityModel<T>> void render(ItemStack stack, SlotContext slot, PoseStack pose, RenderLayerParent<T, M> parent, MultiBufferSource buffers, int light, float limbSwing, float swingAmount, float partial, float age, float head, float pitch) {
        if (slot.entity().m_20145_() || !(parent.m_7200_() instanceof HumanoidModel<?> model)) return;
        // A finished stack counts as 1200, the full scale; otherwise the stored "elapsed" integer
        // is used.
        float elapsed = stack.m_41784_().m_128471_("finished") ? 1200f : stack.m_41783_().m_128451_("elapsed");
        // Adds the time since "stamp" plus the partial tick, clamped to 0..5, so the bar advances
        // smoothly between tag updates; e.g. stamp 100, level value 102, partial 0.5 adds 2.5.
        // Nothing is added while elapsed is 0.
        if (elapsed > 0 && !stack.m_41783_().m_128471_("finished")) elapsed += Math.max(0, Math.min(5, slot.entity().m_9236_().m_46467_() - stack.m_41783_().m_128454_("stamp") + partial));
        // Progress is elapsed/1200 capped at 1, so elapsed 600 gives 0.5.
        worn(model, pose, buffers, stack, Math.min(1f, elapsed / 1200f), light);
    }

    /**
     * The push at the start and the pop at the end leave the caller's pose unchanged. The negative
     * y and z scale mirrors the item to face out from the part.
     */
    static void worn(HumanoidModel<?> model, PoseStack pose, MultiBufferSource buffers, ItemStack stack, float progress, int light) {
        pose.m_85836_();
        model.f_102808_.m_104299_(pose);
        pose.m_85837_(0, -0.1, 0.290625);
        pose.m_85841_(0.65f, -0.65f, -0.65f);
        draw(pose, buffers, stack, progress, light);
        pose.m_85849_();
    }

    static void draw(PoseStack pose, MultiBufferSource buffers, ItemStack stack, float progress, int light) {
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.NONE, light, OverlayTexture.f_118083_, pose, CHIP_BUFFERS, null, 0);
        CHIP_BUFFERS.m_109911_();
        // Basic inhibitors fill in blue (0.10, 0.55, 1); any other stack fills in green (0.12, 1,
        // 0.20).
        final boolean basic = stack.m_41720_() instanceof InhibitorItem item && item.basic();
        final float red = basic ? 0.10f : 0.12f;
        final float green = basic ? 0.55f : 1f;
        final float blue = basic ? 1f : 0.20f;
        VertexConsumer line = CHIP_BUFFERS.m_6299_(YakaTrailRenderType.LINE);
        for (int i = 0; i < 10; ++i) {
            // Each of the ten bars fills in turn: at progress 0.45, bars 0 to 3 are full, bar 4 is
            // half full (4.5 - 4) and bars 5 to 9 are empty.
            float fill = Math.max(0f, Math.min(1f, progress * 10f - i));
            // The full yellow track is always drawn, and the coloured fill goes over it from the
            // left edge at x 7.2.
            quad(pose, line, 7.2f, 5.7f + i * 0.18f, 8.8f, 5.8f + i * 0.18f, 1f, 1f, 0.03f);
            if (fill > 0f) quad(pose, line, 7.2f, 5.7f + i * 0.18f, 7.2f + 1.6f * fill, 5.8f + i * 0.18f, red, green, blue);
        }
        // The status square blends from the track's yellow at progress 0 to the indicator colour
        // at 1.
        quad(pose, line, 9.05f, 7.8f, 9.4f, 8.9f, 1f + (red - 1f) * progress, 1f + (green - 1f) * progress, 0.03f + (blue - 0.03f) * progress);
        CHIP_BUFFERS.m_109911_();
    }

    /**
     * Coordinates are item pixels from 0 to 16, centred and scaled to units by (p - 8) / 16; for
     * example, 7.2 maps to -0.05 and 8.8 maps to 0.05. All quads share one z just in front of the
     * item face.
     */
    static void quad(PoseStack pose, VertexConsumer line, float ax, float ay, float bx, float by, float r, float g, float b) {
        for (float[] p : new float[][]{{ax, ay}, {bx, ay}, {bx, by}, {ax, by}})
            line.m_252986_(pose.m_85850_().m_252922_(), (p[0] - 8) / 16f, (p[1] - 8) / 16f, -0.053124994f).m_85950_(r, g, b, 1f).m_5752_();
    }

    /**
     * Throws if either item's model equals the model manager's m_119409_ model or if no curio
     * renderer is registered for it. The flag is set only after both checks pass.
     */
    public static void smoke() {
        var minecraft = Minecraft.m_91087_();
        for (var handler : java.util.List.of((Runnable) () -> { var s = new ItemStack((ItemLike) SidewaysMod.INHIBITOR_CHIP.get()); if (minecraft.m_91291_().m_174264_(s, null, null, 0) == minecraft.m_91304_().m_119409_() || CuriosRendererRegistry.getRenderer(s.m_41720_()).isEmpty()) throw new IllegalStateException("Inhibitor model/renderer missing"); },
                () -> { var b = new ItemStack((ItemLike) SidewaysMod.BASIC_NEURAL_INHIBITOR.get()); if (minecraft.m_91291_().m_174264_(b, null, null, 0) == minecraft.m_91304_().m_119409_() || CuriosRendererRegistry.getRenderer(b.m_41720_()).isEmpty()) throw new IllegalStateException("Basic inhibitor missing"); })) handler.run();
        preview = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        var minecraft = Minecraft.m_91087_();
        // Runs only at the end phase, when m_91265_ is null and GameRenderer.m_172811_ is
        // available.
        if (event.phase != TickEvent.Phase.END || !preview || minecraft.m_91265_() != null || GameRenderer.m_172811_() == null) return;
        // The flag is cleared before rendering, so a failing preview is not retried on every tick.
        preview = false;
        preview();
        minecraft.m_91395_();
    }

    static void preview() {
        var minecraft = Minecraft.m_91087_();
        var off = new TextureTarget(800, 480, true, Minecraft.f_91002_);
        off.m_83931_(0.025f, 0.035f, 0.055f, 1f);
        off.m_83954_(Minecraft.f_91002_);
        off.m_83947_(true);
        // The projection, sorting and model-view state saved here are restored in the finally
        // block, even on failure.
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var modelView = RenderSystem.getModelViewStack();
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic pixel space with the origin at the top left and y pointing down.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, 800, 480, 0, -2000, 2000), VertexSorting.f_276633_);
            var buffers = minecraft.m_91269_().m_110104_();
            var withChip = new ItemStack((ItemLike) SidewaysMod.INHIBITOR_CHIP.get());
            var withoutChip = new ItemStack((ItemLike) SidewaysMod.BASIC_NEURAL_INHIBITOR.get());
            Lighting.m_84930_();
            // Chips sit at x 80, 208, …, 720 and y 130. The first three use the full chip and the
            // last three the basic one, at progress 0, 0.5 and 1 (i % 3 / 2). The negative y scale
            // undoes the downward y axis.
            for (int i = 0; i < 6; ++i) { var pose = new PoseStack(); pose.m_252880_(80 + i * 128, 130, 0); pose.m_85841_(260, -260, 260); pose.m_252781_(Axis.f_252436_.m_252977_(180)); draw(pose, buffers, i < 3 ? withChip : withoutChip, (i % 3) / 2f, 0x00F000F0); }
            buffers.m_109911_();
            for (boolean slim : new boolean[]{false, true}) {
                var model = new HumanoidModel<>(minecraft.m_167973_().m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_));
                model.f_102610_ = false;
                model.f_102808_.f_104204_ = slim ? 0.3f : 0;
                var pose = new PoseStack();
                // Both models sit at y 355 in the lower half, so the pixel count below covers only
                // the standalone chips.
                pose.m_252880_(slim ? 540 : 280, 355, 0);
                pose.m_85841_(130, 130, 130);
                pose.m_252781_(Axis.f_252436_.m_252977_(180));
                model.m_7695_(pose, buffers.m_6299_(RenderType.m_110452_(new ResourceLocation("minecraft", slim ? "textures/entity/player/slim/alex.png" : "textures/entity/player/wide/steve.png"))), 0x00F000F0, OverlayTexture.f_118083_, 1, 1, 1, 1);
                worn(model, pose, buffers, withChip, 0.5f, 0x00F000F0);
            }
            buffers.m_109911_();
            try (var image = new NativeImage(800, 480, false)) {
                RenderSystem.bindTexture(off.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                int green = 0, yellow = 0, blue = 0;
                // Count indicator-coloured pixels across the row of standalone chips in the top half.
                for (int y = 0; y < 240; ++y) for (int x = 0; x < 800; ++x) { var c = image.m_84985_(x, y); int r = c & 255, g = (c >> 8) & 255, b = (c >> 16) & 255; if (g > 200 && r < 80 && b < 100) ++green; if (b > 200 && r < 80 && g > 90 && g < 180) ++blue; if (g > 200 && r > 200 && b < 100) ++yellow; }
                // The image is saved before the threshold check, so the PNG exists even when the
                // check fails.
                image.m_85066_(Path.of("inhibitor-preview.png"));
                // Each colour needs at least 50 pixels; with progress 0 and 1 in both rows, all
                // three colours are expected.
                if (green < 50 || yellow < 50 || blue < 50) throw new IllegalStateException("Inhibitor indicator failed: " + green + " / " + yellow);
                System.out.println("SKIPZ_INHIBITOR_GPU_PASS: yellow=" + yellow + " green=" + green + " blue=" + blue + "; 0/30/60-second indicators and both player models rendered");
            }
        } catch (IOException exception) { throw new IllegalStateException(exception); }
        finally { modelView.m_85849_(); RenderSystem.applyModelViewMatrix(); RenderSystem.setProjectionMatrix(projection, sorting); off.m_83930_(); minecraft.m_91385_().m_83947_(true); }
    }
}
