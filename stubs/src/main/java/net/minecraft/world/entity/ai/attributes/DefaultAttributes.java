// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.DefaultAttributes): only what sbs calls.
// Forge keeps the suppliers registered through EntityAttributeCreationEvent beside the vanilla ones; put() is where they land.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("No attribute supplier registered for " + type);
        return supplier;
    }

    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type); }

    /** Forge: EntityAttributeCreationEvent.put(type, supplier) registers here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
