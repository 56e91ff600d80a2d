// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.npc.AbstractVillager): only what is called.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Leaves m_35311_ abstract; the game's villager holds an eight-slot container.
 */
public abstract class AbstractVillager extends AgeableMob implements InventoryCarrier {
    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) { super(type, level); }
}
