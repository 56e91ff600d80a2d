// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.entity.EntityRendererProvider): only what is called.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Font font;
        private final ModelManager modelManager;

        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer, BlockRenderDispatcher blockRenderDispatcher, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager, EntityModelSet modelSet, Font font, ModelManager modelManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemInHandRenderer = itemInHandRenderer;
            this.resourceManager = resourceManager;
            this.modelSet = modelSet;
            this.font = font;
            this.modelManager = modelManager;
        }

        public EntityRenderDispatcher m_174022_() { return entityRenderDispatcher; }
        public ItemRenderer m_174025_() { return itemRenderer; }
        public ItemInHandRenderer m_234598_() { return itemInHandRenderer; }
        public ModelManager m_266367_() { return modelManager; }
        public ModelPart m_174023_(ModelLayerLocation layer) { return modelSet.m_171103_(layer); }
        public Font m_174028_() { return font; }
    }
}
