/*
 * Checks that the awakening content has client-side assets, then renders a one-off preview image
 * of it and saves it to disk. smoke() runs the asset checks and sets the shared static flag
 * pending only when every check passes, since any failure throws first. The tick handler later
 * sees that flag at the end of a client tick, clears it and calls draw() once. draw() renders
 * text, blocks, stones and effects into an offscreen 1280x850 target, reads the pixels back, saves
 * them as awakening-preview.png and fails if too few pixels differ from the background. It
 * restores all the global render state it changes in a finally block.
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
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;
import net.milator.AwakeningBlock;
import net.milator.AwakeningContent;
import net.milator.AwakeningStone;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class AwakeningPreview {
    /**
     * Set at the end of smoke() and cleared by tick() before drawing, so the preview is drawn at
     * most once per successful smoke() call.
     */
    static boolean pending;

    /**
     * Throws IllegalStateException at the first failed check, so pending stays false and no
     * preview is drawn.
     */
    public static void smoke() {
        Minecraft minecraft = Minecraft.m_91087_();
        for (RegistryObject<? extends ItemLike> fragment : AwakeningContent.FRAGMENTS.values()) {
            // Each fragment's item model is compared by identity with the model manager's
            // m_119409_() result, and a match fails the check.
            if (minecraft.m_91291_().m_174264_(new ItemStack(fragment.get()), null, null, 0)
                    == minecraft.m_91304_().m_119409_()) {
                throw new IllegalStateException("Missing splinter item model");
            }
        }
        Block[] awakeningBlocks = {AwakeningContent.FOCUS.get(), AwakeningContent.FAULTSTONE.get()};
        for (Block awakeningBlock : awakeningBlocks) {
            // Every block state of both blocks is checked, not just the default state, so every
            // property combination is covered.
            for (BlockState blockState : awakeningBlock.m_49965_().m_61056_()) {
                if (minecraft.m_91289_().m_110910_(blockState)
                        == minecraft.m_91304_().m_119409_()) {
                    throw new IllegalStateException("Missing awakening block variant");
                }
            }
        }
        // A null result for a sample AwakeningStone at BlockPos.f_121853_, using the focus block's
        // default state, fails the check.
        if (minecraft.m_167982_().m_112265_(
                new AwakeningStone(BlockPos.f_121853_, AwakeningContent.FOCUS.get().m_49966_())) == null) {
            throw new IllegalStateException("No focus renderer");
        }
        for (AwakeningContent.Aspect aspect : AwakeningContent.Aspect.values()) {
            // Each aspect gets its own 64 KiB builder in QUADS mode, which receives a warning
            // effect with argument 10 and a reveal:cyborg effect with argument 20, both from the
            // same position.
            BufferBuilder buffer = new BufferBuilder(64 * 1024);
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
            AwakeningClient.drawEffect(new PoseStack(), buffer, aspect, "warning", 10.0F, 1.0F,
                    new Vec3(0.0D, 3.0D, 8.0D));
            AwakeningClient.drawEffect(new PoseStack(), buffer, aspect, "reveal:cyborg", 20.0F, 1.0F,
                    new Vec3(0.0D, 3.0D, 8.0D));
            BufferBuilder.RenderedBuffer geometry = buffer.m_231175_();
            // The two effects together must reach at least 1000 by the m_231198_().f_85734_()
            // measure, or the check fails.
            if (geometry.m_231198_().f_85734_() < 1000) {
                throw new IllegalStateException("Incomplete warning/reveal geometry");
            }
            geometry.m_231200_();
        }
        System.out.println("SKIPZ_AWAKENING_CLIENT_PASS: all blockstate variants, four splinter item models, "
                + "native block-entity renderer and warning/reveal geometry");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Waits for the END phase, a pending request, m_91265_() returning null and
        // GameRenderer.m_172811_() being non-null; until all four hold, the request stays queued
        // for a later tick.
        if (event.phase != TickEvent.Phase.END || !pending
                || minecraft.m_91265_() != null || GameRenderer.m_172811_() == null) {
            return;
        }
        // Cleared before draw() so that an exception thrown while drawing does not cause a retry
        // on every following tick.
        pending = false;
        draw();
        // Reached only if draw() returned without throwing.
        minecraft.m_91395_();
    }

    /**
     * Draws one block state with its corner at (x, y, z) in pose units. The calls around the
     * translation keep the offset from carrying into the caller's pose, so one pose can be reused
     * for many blocks.
     */
    static void block(PoseStack pose, MultiBufferSource source, BlockState state, double x, double y, double z) {
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        Minecraft.m_91087_().m_91289_().m_110912_(
                state, pose, source, 0xF000F0, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    static void draw() {
        Minecraft minecraft = Minecraft.m_91087_();
        // The colour target has depth and matches the size of the ortho projection below, so one
        // unit is one pixel. The clear colour components, 0.045 to 0.065, come to about 11 to 17
        // out of 255, below the pixel-count threshold of 45.
        TextureTarget target = new TextureTarget(1280, 850, true, Minecraft.f_91002_);
        target.m_83931_(0.045F, 0.055F, 0.065F, 1.0F);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);

        // The projection is copied rather than referenced, so the restore in finally gets the old
        // values even if the current matrix object changes.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        // The model-view stack is changed here and restored in finally, so the world's transform
        // does not affect the preview and returns afterwards.
        PoseStack shaderModel = RenderSystem.getModelViewStack();
        shaderModel.m_85836_();
        shaderModel.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Maps x 0..1280 left to right and y 0..850 top to bottom, with depth -2000..2000 so
            // that scaled models at z 100 stay inside the clip range.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, 1280.0F, 850.0F, 0.0F, -2000.0F, 2000.0F),
                    VertexSorting.f_276633_);
            MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
            GuiGraphics graphics = new GuiGraphics(minecraft, source);
            graphics.m_280056_(minecraft.f_91062_, "AWAKENING / SOMETHING UNDER THE STONE", 28, 24, 0xFFD7DDD5, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "Find the fault. Take its splinters. Hold the circle. See what answers.",
                    28, 46, 0xFF9DAAA7, false);
            graphics.m_280262_();
            Lighting.m_166384_();
            RenderSystem.setShaderLights(new Vector3f(0.3F, 1.0F, 0.6F).normalize(),
                    new Vector3f(-0.4F, 0.7F, -0.2F).normalize());

            for (AwakeningContent.Aspect aspect : AwakeningContent.Aspect.values()) {
                // Column centres step by 310 pixels: ordinal 0 is at x 170, ordinal 1 at 480 and
                // ordinal 3 at 1100.
                int center = 170 + aspect.ordinal() * 310;
                PoseStack pose = new PoseStack();
                pose.m_252880_(center, 290.0F, 100.0F);
                // The negative y scale undoes the downward screen y of the projection, so model up
                // points up on screen; at a scale of 60, one block is 60 pixels wide.
                pose.m_85841_(60.0F, -60.0F, 60.0F);
                pose.m_252781_(Axis.f_252529_.m_252977_(22.0F));
                pose.m_252781_(Axis.f_252436_.m_252977_(30.0F));
                // Builds a 3x3 floor one block below the fault. The offsets x - 0.5 run from -1.5
                // to 0.5, so the floor is centred on the rotation axis.
                for (int x = -1; x <= 1; x++) {
                    for (int z = -1; z <= 1; z++) {
                        block(pose, source, Blocks.f_50440_.m_49966_(), x - 0.5D, -1.0D, z - 0.5D);
                    }
                }
                // The fault block's ASPECT property is set to the aspect's ordinal, so each column
                // shows its own variant.
                block(pose, source, AwakeningContent.FAULTSTONE.get().m_49966_()
                                .m_61124_(AwakeningBlock.ASPECT, aspect.ordinal()),
                        -0.5D, 0.0D, -0.5D);
                source.m_109911_();
                AwakeningClient.drawStone(pose, source, aspect, false, false, 45.0F, 0xF000F0);
                source.m_109911_();
                graphics.m_280262_();
            }

            PoseStack centerPose = new PoseStack();
            centerPose.m_252880_(340.0F, 645.0F, 100.0F);
            centerPose.m_85841_(37.0F, -37.0F, 37.0F);
            centerPose.m_252781_(Axis.f_252529_.m_252977_(34.0F));
            centerPose.m_252781_(Axis.f_252436_.m_252977_(28.0F));
            // Builds a 9x9 base, offsets -4..4 on each axis, under the focus block.
            for (int x = -4; x <= 4; x++) {
                for (int z = -4; z <= 4; z++) {
                    // The exact centre uses one block, the four cells two blocks out along the
                    // axes, (±2,0) and (0,±2), use a second, and the remaining 76 cells use a
                    // third.
                    Block base = x == 0 && z == 0 ? Blocks.f_50225_
                            : Math.abs(x) == 2 && z == 0 || Math.abs(z) == 2 && x == 0 ? Blocks.f_152490_
                            : Blocks.f_50069_;
                    block(centerPose, source, base.m_49966_(), x - 0.5D, -1.0D, z - 0.5D);
                }
            }
            block(centerPose, source, AwakeningContent.FOCUS.get().m_49966_(), -0.5D, 0.0D, -0.5D);
            source.m_109911_();
            AwakeningClient.drawStone(centerPose, source, AwakeningContent.Aspect.VEIL, true, true, 40.0F, 0xF000F0);
            source.m_109911_();
            graphics.m_280056_(minecraft.f_91062_, "THE CIRCLE / VANILLA STONE AND AMETHYST", 135, 425, 0xFFD0B4ED, false);
            graphics.m_280262_();

            PoseStack pulse = new PoseStack();
            pulse.m_252880_(790.0F, 650.0F, 100.0F);
            pulse.m_85841_(66.0F, -66.0F, 66.0F);
            pulse.m_252781_(Axis.f_252529_.m_252977_(30.0F));
            // The effect is drawn into the YakaTrailRenderType.LINE buffer from the shared source,
            // not into a QUADS builder as in smoke().
            AwakeningClient.drawEffect(pulse, source.m_6299_(YakaTrailRenderType.LINE),
                    AwakeningContent.Aspect.MACHINE, "warning", 12.0F, 1.0F,
                    new Vec3(0.0D, 3.0D, 8.0D));
            source.m_109911_();
            graphics.m_280056_(minecraft.f_91062_, "PULSE / MOVE BEFORE IT CLOSES", 685, 435, 0xFFE7BC82, false);
            graphics.m_280262_();

            PoseStack reveal = new PoseStack();
            reveal.m_252880_(1080.0F, 666.0F, 100.0F);
            reveal.m_85841_(68.0F, -68.0F, 68.0F);
            reveal.m_252781_(Axis.f_252529_.m_252977_(20.0F));
            AwakeningClient.drawEffect(reveal, source.m_6299_(YakaTrailRenderType.LINE), AwakeningContent.Aspect.RIFT,
                    "reveal:flashtime", 30.0F, 1.0F, new Vec3(0.0D, 3.0D, 8.0D));
            source.m_109911_();
            graphics.m_280056_(minecraft.f_91062_, "AWAKENED / A PERSONAL ANSWER", 948, 435, 0xFFB9D9DD, false);
            graphics.m_280056_(minecraft.f_91062_,
                    "Native Minecraft block models and effect geometry. Asset preview; gameplay tested separately "
                            + "on the server.",
                    28, 818, 0xFF899C9B, false);
            graphics.m_280262_();
            // Clear depth so the labels and items below are drawn over the scene
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.f_91002_);

            // Reuses the column-centre formula from the first loop so each label and fragment item
            // sits under its fault; OR-ing in 0xFF000000 makes the label colour opaque.
            for (AwakeningContent.Aspect aspect : AwakeningContent.Aspect.values()) {
                int center = 170 + aspect.ordinal() * 310;
                graphics.m_280056_(minecraft.f_91062_, aspect.id.toUpperCase() + " FAULT", center - 62, 398,
                        0xFF000000 | aspect.color, false);
                graphics.m_280480_(new ItemStack(AwakeningContent.FRAGMENTS.get(aspect).get()), center - 8, 374);
            }
            graphics.m_280262_();

            // The image is the same size as the target, so the whole frame is read back, and
            // try-with-resources closes it on every path.
            try (NativeImage image = new NativeImage(1280, 850, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                // Count pixels brighter than the clear colour in the scene area
                int rendered = 0;
                // Skips 100 rows at the top and 70 at the bottom, where the title and footer text
                // sit, plus 20-pixel side margins, leaving 680 rows by 1240 columns, or 843,200
                // pixels.
                for (int y = 100; y < 780; y++) {
                    for (int x = 20; x < 1260; x++) {
                        int color = image.m_84985_(x, y);
                        // A pixel counts if any one of the three tested channels exceeds 45, so a
                        // dark pixel with a single bright channel still counts.
                        if ((color & 255) > 45 || ((color >> 8) & 255) > 45 || ((color >> 16) & 255) > 45) rendered++;
                    }
                }
                // The PNG is written before the threshold check so that a failing render can still
                // be inspected.
                image.m_85066_(Path.of("awakening-preview.png"));
                // 30,000 pixels is about 3.6% of the scanned area.
                if (rendered < 30_000) throw new IllegalStateException("Awakening GPU meshes missing: " + rendered);
                System.out.println("SKIPZ_AWAKENING_GPU_PASS: " + rendered + " rendered detail pixels; "
                        + "four faults, orbiting shards, ritual foundation, pulse warning and awakening reveal");
            }
        } catch (IOException exception) {
            // Wraps the IOException from writing the PNG in an IllegalStateException.
            throw new IllegalStateException(exception);
        } finally {
            // Runs even when draw() throws. It undoes the model-view change, puts back the saved
            // projection and sorting, and then binds minecraft.m_91385_() again for normal
            // rendering.
            shaderModel.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.m_83930_();
            minecraft.m_91385_().m_83947_(true);
        }
    }
}
