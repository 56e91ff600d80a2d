// Stand-in for Forge 47 (net.minecraftforge.event.ServerChatEvent): only what is called.
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final String username;
    private final String rawText;
    private Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.username = player.m_36316_().getName();
        this.rawText = rawText;
        this.message = message;
    }

    public ServerPlayer getPlayer() { return player; }

    public String getUsername() { return username; }

    public String getRawText() { return rawText; }

    public Component getMessage() { return message; }

    public void setMessage(Component message) { this.message = message; }
}
