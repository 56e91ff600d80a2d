// Stand-in for Minecraft 1.20.1 (net.minecraft.client.renderer.block.model.ItemTransforms): only what is called.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms f_111786_ = new ItemTransforms(new EnumMap<>(ItemDisplayContext.class));
    private final Map<ItemDisplayContext, ItemTransform> transforms;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms = transforms;
    }

    public ItemTransform m_269404_(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.f_111754_);
    }
}
