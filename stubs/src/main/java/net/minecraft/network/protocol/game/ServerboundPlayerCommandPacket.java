// Stand-in for Minecraft 1.20.1 (net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket): only what is called.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerCommandPacket implements Packet<ServerGamePacketListener> {
    private final int id;
    private final Action action;
    private final int data;

    public ServerboundPlayerCommandPacket(int id, Action action, int data) {
        this.id = id;
        this.action = action;
        this.data = data;
    }

    public Action m_134167_() { return action; }

    public enum Action {
        PRESS_SHIFT_KEY, RELEASE_SHIFT_KEY, STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING, START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING
    }
}
