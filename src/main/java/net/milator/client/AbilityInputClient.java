/*
 * Sends an ability action, with an optional data string, through RiftNetwork, but only when a
 * local player exists, the data is at most 256 characters and the shared TickGate accepts that
 * player and action.
 */
package net.milator.client;

import net.minecraft.client.Minecraft;
import net.milator.AbilityInput;
import net.milator.RiftNetwork;

final class AbilityInputClient {
    private static final AbilityInput.TickGate INPUTS = new AbilityInput.TickGate();

    static void send(AbilityInput.Action action) {
        send(action, "");
    }

    static void send(AbilityInput.Action action, String data) {
        var player = Minecraft.m_91087_().f_91074_;
        if (player != null && data.length() <= 256 && INPUTS.accept(player, action)) {
            RiftNetwork.sendInput(new AbilityInput(action, data));
        }
    }
}
