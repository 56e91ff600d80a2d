// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher): only what is called.
// Renderers are looked up by block entity type from what was registered with register().
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <E extends BlockEntity> void register(BlockEntityType<? extends E> type, BlockEntityRenderer<E> renderer) {
        renderers.put(type, renderer);
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> m_112265_(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.m_58903_());
    }
}
