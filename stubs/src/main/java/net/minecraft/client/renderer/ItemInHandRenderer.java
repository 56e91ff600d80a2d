// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.ItemInHandRenderer): only what is called. Draws nothing.
package net.minecraft.client.renderer;


import net.minecraft.client.renderer.entity.ItemRenderer;

public class ItemInHandRenderer {
    private final ItemRenderer itemRenderer;

    public ItemInHandRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

}
