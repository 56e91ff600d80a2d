// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundInteractPacket): only what is called.
// The game dispatches the action to a handler; here the hand tells them apart (none for an attack).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean usingSecondaryAction;
    private final InteractionHand hand;

    private ServerboundInteractPacket(int entityId, boolean usingSecondaryAction, InteractionHand hand) {
        this.entityId = entityId;
        this.usingSecondaryAction = usingSecondaryAction;
        this.hand = hand;
    }

    /** createAttackPacket */
    public static ServerboundInteractPacket m_179605_(Entity target, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction, null);
    }

    /** createInteractionPacket */
    public static ServerboundInteractPacket m_179608_(Entity target, boolean usingSecondaryAction, InteractionHand hand) {
        return new ServerboundInteractPacket(target.m_19879_(), usingSecondaryAction, hand);
    }

    /** getTarget */
    public Entity m_179603_(ServerLevel level) { return level.m_6815_(entityId); }

    public boolean usingSecondaryAction() { return usingSecondaryAction; }

    /** The hand of an interaction; null for an attack. */
    public InteractionHand hand() { return hand; }
}
