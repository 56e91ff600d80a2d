// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundContainerClickPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

public class ServerboundContainerClickPacket implements Packet<ServerGamePacketListener> {
    private final int containerId;
    private final int stateId;
    private final int slotNum;
    private final int buttonNum;
    private final ClickType clickType;
    private final ItemStack carriedItem;

    /**
     * Carries no map of changed slots, which the game's packet sends with each click.
     */
    public ServerboundContainerClickPacket(int containerId, int stateId, int slotNum, int buttonNum, ClickType clickType, ItemStack carriedItem) {
        this.containerId = containerId;
        this.stateId = stateId;
        this.slotNum = slotNum;
        this.buttonNum = buttonNum;
        this.clickType = clickType;
        this.carriedItem = carriedItem;
    }

    public int m_133959_() { return containerId; }
    public int m_133962_() { return slotNum; }
    public ClickType m_133966_() { return clickType; }
}
