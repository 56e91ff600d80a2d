// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item.SpawnEggItem): only what is called.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;

/**
 * Using this egg on a block spawns nothing here; vanilla spawns the entity.
 */
public class SpawnEggItem extends Item {
    private static final Map<EntityType<?>, SpawnEggItem> BY_ID = new HashMap<>();
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<?> type, int backgroundColor, int highlightColor, Item.Properties properties) {
        super(properties);
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
        BY_ID.put(type, this);
    }

    public int m_43211_(int tintIndex) { return tintIndex == 0 ? backgroundColor : highlightColor; }

    public static SpawnEggItem m_43213_(EntityType<?> type) { return BY_ID.get(type); }
}
