// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.ai.attributes.DefaultAttributes): only what is called.
// Forge keeps the suppliers registered through EntityAttributeCreationEvent beside the vanilla ones; put() is where they land.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    /** The game's own defaults for the vanilla mobs the stand-in has, built when first asked for (after Forge's attributes register). */
    private static final class Vanilla {
        static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = Map.of(
                EntityType.f_20558_, Creeper.m_32318_().m_22265_(),
                EntityType.f_20567_, Endermite.m_33040_().m_22265_(),
                EntityType.f_20458_, Zombie.m_34328_().m_22265_(),
                EntityType.f_20479_, Spider.m_33815_().m_22265_(),
                EntityType.f_20491_, Vex.m_34040_().m_22265_(),
                EntityType.f_20501_, Zombie.m_34328_().m_22265_());
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.containsKey(type) ? SUPPLIERS.get(type) : Vanilla.SUPPLIERS.get(type);
        if (supplier == null) throw new IllegalStateException("No attribute supplier registered for " + type);
        return supplier;
    }

    public static boolean m_22301_(EntityType<?> type) { return SUPPLIERS.containsKey(type) || Vanilla.SUPPLIERS.containsKey(type); }

    /** Forge: EntityAttributeCreationEvent.put(type, supplier) registers here. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }
}
