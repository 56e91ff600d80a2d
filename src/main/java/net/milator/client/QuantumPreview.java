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
    static boolean pending;

    /**
     * Fails fast if any door model resolves to the missing model or no block entity renderer is
     * registered; only then is an offscreen render scheduled for the next ready tick.
     */
    public static void smoke() {
        Minecraft client = Minecraft.getInstance();
        for (ResourceLocation location : new ResourceLocation[]{QuantumDoorRenderer.FRAME, QuantumDoorRenderer.LEFT, QuantumDoorRenderer.RIGHT})
            if (client.getModelManager().getModel(location) == client.getModelManager().getMissingModel())
                throw new IllegalStateException("Missing quantum model " + location);
        QuantumDoorEntity state = new QuantumDoorEntity(BlockPos.ZERO, QuantumContent.DOOR.get().defaultBlockState());
        if (client.getBlockEntityRenderDispatcher().getRenderer(state) == null)
            throw new IllegalStateException("Missing quantum renderer");
        pending = true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.getInstance();
        // Wait until loading overlays are gone and core shaders are available
        if (event.phase == TickEvent.Phase.END && pending && client.getOverlay() == null && GameRenderer.getPositionColorShader() != null) {
            pending = false;
            draw();
            client.stop();
        }
    }

    static void draw() {
        Minecraft client = Minecraft.getInstance();
        // Offscreen 960x640 target with depth, so the capture does not depend on the window size.
        TextureTarget target = new TextureTarget(960, 640, true, Minecraft.ON_OSX);
        target.setClearColor(0.03f, 0.045f, 0.055f, 1.0f);
        target.clear(Minecraft.ON_OSX);
        target.bindWrite(true);
        // Projection, sorting and model-view are saved here and restored in finally, so the normal
        // frame after the capture is unaffected even if rendering throws.
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting previousSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        modelView.pushPose();
        modelView.setIdentity();
        RenderSystem.applyModelViewMatrix();
        try {
            // Pixel-space ortho with y pointing down: (0,0) is top-left and (960,640)
            // bottom-right; the wide z range keeps the scaled models from being clipped.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0f, 960f, 640f, 0f, -2000f, 2000f), VertexSorting.ORTHOGRAPHIC_Z);
            Lighting.setupForFlatItems();

            MultiBufferSource.BufferSource buffers = client.renderBuffers().bufferSource();
            QuantumDoorRenderer renderer = new QuantumDoorRenderer(null);
            for (int i = 0; i < 3; i++) {
                PoseStack door = new PoseStack();
                // Three doors spaced 320 px apart, centred at x = 110, 430, 750, each scaled 110
                // px per block with y flipped back to point up.
                door.translate(110 + i * 320, 255, 0);
                door.scale(110, -110, 110);
                door.mulPose(Axis.YP.rotationDegrees(18));
                QuantumDoorEntity state = new QuantumDoorEntity(BlockPos.ZERO, QuantumContent.DOOR.get().defaultBlockState());
                // Each door gets a different opened value (1, 38, 60) so the capture shows several
                // unfolding stages side by side.
                state.opened = new int[]{1, 38, 60}[i];
                renderer.render(state, 0, door, buffers, 15728880, OverlayTexture.NO_OVERLAY);
                // Flushed per door so each door is drawn before the next one's state is built.
                buffers.endBatch();
            }

            Biome preview = new Biome.BiomeBuilder()
                    .hasPrecipitation(false)
                    .temperature(0.5f)
                    .downfall(0f)
                    .specialEffects(new BiomeSpecialEffects.Builder()
                            .waterColor(0)
                            .waterFogColor(0)
                            .fogColor(0)
                            .skyColor(0)
                            .build())
                    .mobSpawnSettings(MobSpawnSettings.EMPTY)
                    .generationSettings(BiomeGenerationSettings.EMPTY)
                    .build();
            // Fixed biome source and fixed seed keep the maze layout identical between runs.
            QuantumMazeGenerator generator = new QuantumMazeGenerator(new FixedBiomeSource(Holder.direct(preview)), 79194621L);
            PoseStack maze = new PoseStack();
            maze.translate(475, 405, 0);
            maze.scale(9, -9, 9);
            maze.mulPose(Axis.XP.rotationDegrees(28));
            maze.mulPose(Axis.YP.rotationDegrees(45));
            // Recentres the 32x32 area and the y 64..78 slice on the pivot before the blocks are
            // drawn.
            maze.translate(-16, -65, -16);
            for (int x = 0; x < 32; x++)
                for (int z = 0; z < 32; z++) {
                    for (int y = 64; y < 79; y++) {
                        BlockState block = generator.block(x, y, z);
                        if (block.isAir()) continue;
                        maze.pushPose();
                        maze.translate(x, y, z);
                        client.getBlockRenderer().renderSingleBlock(block, maze, buffers, 15728880, OverlayTexture.NO_OVERLAY);
                        maze.popPose();
                    }
                }
            buffers.endBatch();

            try (NativeImage image = new NativeImage(960, 640, false)) {
                RenderSystem.bindTexture(target.getColorTextureId());
                // Read from the bound colour texture; the image is flipped because GL rows start
                // at the bottom.
                image.downloadTexture(0, false);
                image.flipY();
                image.writeToFile(Path.of("quantum-preview.png"));
            }
            System.out.println("SKIPZ_QUANTUM_GPU_PASS: unfolding stages, electrical arcs, chamber doorway and generated maze models rendered");
        } catch (IOException failure) {
            // An I/O failure writing the PNG is rethrown unchecked so the restore in finally still
            // runs.
            throw new IllegalStateException(failure);
        } finally {
            modelView.popPose();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(previousProjection, previousSorting);
            target.unbindWrite();
            client.getMainRenderTarget().bindWrite(true);
        }
    }
}
