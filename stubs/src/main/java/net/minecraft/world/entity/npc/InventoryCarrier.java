// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.npc.InventoryCarrier): only what is called.
package net.minecraft.world.entity.npc;

import net.minecraft.world.Container;

public interface InventoryCarrier {
    Container m_35311_();
}
