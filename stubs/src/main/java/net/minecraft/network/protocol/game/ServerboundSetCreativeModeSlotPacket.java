// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class ServerboundSetCreativeModeSlotPacket implements Packet<ServerGamePacketListener> {
    private final int slotNum;
    private final ItemStack itemStack;

    public ServerboundSetCreativeModeSlotPacket(int slotNum, ItemStack itemStack) {
        this.slotNum = slotNum;
        this.itemStack = itemStack;
    }

    public int m_134561_() { return slotNum; }
}
