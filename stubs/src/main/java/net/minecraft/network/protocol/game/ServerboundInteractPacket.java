// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundInteractPacket): only what sbs calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;

    public ServerboundInteractPacket(int entityId, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    public int entityId() { return entityId; }
}
