// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundUseItemOnPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public class ServerboundUseItemOnPacket implements Packet<ServerGamePacketListener> {
    private final InteractionHand hand;
    private final BlockHitResult hit;
    private final int sequence;

    public ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult hit, int sequence) {
        this.hand = hand;
        this.hit = hit;
        this.sequence = sequence;
    }

    public InteractionHand m_134703_() { return hand; }

    public BlockHitResult m_134706_() { return hit; }
}
