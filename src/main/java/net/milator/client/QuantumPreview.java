/*
 * Renders an off-screen preview of the quantum door and a generated maze section, then writes it
 * to quantum-preview.png. smoke checks that each of the three door models resolves to something
 * other than the model manager's fallback and that a block-entity renderer exists for a door, then
 * sets the static pending flag. The client tick handler waits for the end phase, no loading
 * overlay and available core shaders, clears the flag and calls draw. draw installs its own output
 * target, projection and model-view state around the drawing and restores them in its finally
 * block.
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
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSpecialEffects;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.milator.QuantumContent;
import net.milator.QuantumDoorBlock;
import net.milator.QuantumDoorEntity;
import net.milator.QuantumMazeGenerator;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "sbs", value = Dist.CLIENT)
public final class QuantumPreview {
    /**
     * Set by smoke and cleared in tick before draw runs, so one smoke call produces at most one
     * preview.
     */
    static boolean pending;

    public static void smoke() {
        Minecraft client = Minecraft.m_91087_();
        // Any of the three door model locations that resolves to the manager's fallback model
        // aborts with that location in the message.
        for (ResourceLocation location : new ResourceLocation[]{QuantumDoorRenderer.FRAME, QuantumDoorRenderer.LEFT, QuantumDoorRenderer.RIGHT})
            if (client.m_91304_().getModel(location) == client.m_91304_().m_119409_())
                throw new IllegalStateException("Missing quantum model " + location);
        // A door entity at the origin with the door block's default state, used only to ask the
        // dispatcher whether a renderer is registered.
        QuantumDoorEntity state = new QuantumDoorEntity(BlockPos.f_121853_, QuantumContent.DOOR.get().m_49966_());
        if (client.m_167982_().m_112265_(state) == null)
            throw new IllegalStateException("Missing quantum renderer");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        // Wait until loading overlays are gone and core shaders are available
        if (event.phase == TickEvent.Phase.END && pending && client.m_91265_() == null && GameRenderer.m_172811_() != null) {
            pending = false;
            draw();
            client.m_91395_();
        }
    }

    static void draw() {
        Minecraft client = Minecraft.m_91087_();
        // A 960x640 target with a depth buffer, cleared to an opaque dark colour and bound as the
        // output before anything is drawn.
        TextureTarget target = new TextureTarget(960, 640, true, Minecraft.f_91002_);
        target.m_83931_(0.03f, 0.045f, 0.055f, 1.0f);
        target.m_83954_(Minecraft.f_91002_);
        target.m_83947_(true);
        // The projection is copied into a new matrix and the sorting is kept, so the finally block
        // can put both back even though setProjectionMatrix replaces them.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // Pushes and resets the model-view stack so the preview starts from identity; the matching
        // pop and re-apply happen in finally.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            // Orthographic projection with top 0 and bottom 640, so y grows downward. The z range
            // -2000..2000 keeps the scaled models from being clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, 960f, 640f, 0f, -2000f, 2000f), VertexSorting.f_276633_);
            Lighting.m_84930_();

            MultiBufferSource.BufferSource buffers = client.m_91269_().m_110104_();
            QuantumDoorRenderer renderer = new QuantumDoorRenderer(null);
            // Three doors sit side by side at x = 110, 430 and 750 (110 + i * 320). Each is scaled
            // by 110 with y negated to undo the flipped projection and turned 18 degrees. Their
            // opened values 1, 38 and 60 show three stages, and the buffers are flushed after
            // every door.
            for (int i = 0; i < 3; i++) {
                PoseStack door = new PoseStack();
                door.m_85837_(110 + i * 320, 255, 0);
                door.m_85841_(110, -110, 110);
                door.m_252781_(Axis.f_252436_.m_252977_(18));
                QuantumDoorEntity state = new QuantumDoorEntity(BlockPos.f_121853_, QuantumContent.DOOR.get().m_49966_());
                state.opened = new int[]{1, 38, 60}[i];
                renderer.m_6922_(state, 0, door, buffers, 15728880, OverlayTexture.f_118083_);
                buffers.m_109911_();
            }

            // A minimal biome with empty spawn and generation settings, wrapped in a fixed biome
            // source so the maze generator can be built with a fixed seed.
            Biome preview = new Biome.BiomeBuilder()
                    .m_264558_(false)
                    .m_47609_(0.5f)
                    .m_47611_(0f)
                    .m_47603_(new BiomeSpecialEffects.Builder()
                            .m_48034_(0)
                            .m_48037_(0)
                            .m_48019_(0)
                            .m_48040_(0)
                            .m_48018_())
                    .m_47605_(MobSpawnSettings.f_48326_)
                    .m_47601_(BiomeGenerationSettings.f_47776_)
                    .m_47592_();
            QuantumMazeGenerator generator = new QuantumMazeGenerator(new FixedBiomeSource(Holder.m_205709_(preview)), 79194621L);
            // The maze is drawn at 9 units per block, tilted 28 degrees and turned 45 degrees. The
            // final shift of (-16, -65, -16) moves the sampled 32-wide region and its base height
            // near the pivot at (475, 405).
            PoseStack maze = new PoseStack();
            maze.m_85837_(475, 405, 0);
            maze.m_85841_(9, -9, 9);
            maze.m_252781_(Axis.f_252529_.m_252977_(28));
            maze.m_252781_(Axis.f_252436_.m_252977_(45));
            maze.m_85837_(-16, -65, -16);
            // Samples a 32x32 column area over y 64..78 and skips blocks the check reports as
            // empty. Each block gets its own push, translate and pop, so the offsets never
            // accumulate.
            for (int x = 0; x < 32; x++)
                for (int z = 0; z < 32; z++) {
                    for (int y = 64; y < 79; y++) {
                        BlockState block = generator.block(x, y, z);
                        if (block.m_60795_()) continue;
                        maze.m_85836_();
                        maze.m_85837_(x, y, z);
                        client.m_91289_().m_110912_(block, maze, buffers, 15728880, OverlayTexture.f_118083_);
                        maze.m_85849_();
                    }
                }
            buffers.m_109911_();

            // Reads the target's colour texture into a 960x640 image and saves it as a PNG. An
            // IOException from this step is rethrown as IllegalStateException.
            try (NativeImage image = new NativeImage(960, 640, false)) {
                RenderSystem.bindTexture(target.m_83975_());
                image.m_85045_(0, false);
                image.m_85122_();
                image.m_85066_(Path.of("quantum-preview.png"));
            }
            System.out.println("SKIPZ_QUANTUM_GPU_PASS: unfolding stages, electrical arcs, chamber doorway and generated maze models rendered");
        } catch (IOException failure) {
            throw new IllegalStateException(failure);
        } finally {
            // Runs even when drawing or saving throws, so the client gets back its model-view and
            // projection state, and its own render target is bound again after the preview target
            // is released.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.m_83970_();
            client.m_91385_().m_83947_(true);
            target.m_83930_();
        }
    }
}
