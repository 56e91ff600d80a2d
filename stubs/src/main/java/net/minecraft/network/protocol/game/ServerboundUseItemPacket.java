// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundUseItemPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public class ServerboundUseItemPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final int sequence;

    public ServerboundUseItemPacket(InteractionHand hand, int sequence) {
        this.hand = hand;
        this.sequence = sequence;
    }

    public InteractionHand m_134710_() { return hand; }
}
