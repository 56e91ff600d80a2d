// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat.LastSeenMessages): only what is called.
package net.minecraft.network.chat;

public record LastSeenMessages() {
}
