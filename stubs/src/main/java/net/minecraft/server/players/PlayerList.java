// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players.PlayerList): only what sbs calls, plus login, logout and respawn.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final java.util.Set<UUID> ops = new java.util.HashSet<>();
    protected final int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** Login: the player gets a connection, joins its level and Forge's PlayerLoggedInEvent fires. */
    public void m_11261_(Connection connection, ServerPlayer player) {
        server.m_129927_().m_10991_(player.m_36316_());
        java.io.File saved = playerData(player);
        if (saved.exists()) {
            try {
                player.m_20258_(net.minecraft.nbt.NbtIo.m_128937_(saved));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.m_20148_(), player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** The player's saved data in the world folder, as the game keeps it. */
    private java.io.File playerData(ServerPlayer player) {
        return server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78176_).resolve(player.m_20148_() + ".dat").toFile();
    }

    /** Logout: Forge's PlayerLoggedOutEvent fires, then the player leaves its level and the list. */
    public void m_11286_(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        try {
            java.nio.file.Files.createDirectories(playerData(player).toPath().getParent());
            net.minecraft.nbt.NbtIo.m_128944_(player.m_20240_(new net.minecraft.nbt.CompoundTag()), playerData(player));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        player.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        playersByUUID.remove(player.m_20148_(), player);
    }

    public void m_11288_() {
        for (ServerPlayer player : new ArrayList<>(players)) if (player.f_8906_ != null) player.f_8906_.m_9933_();
    }

    public void m_5749_(com.mojang.authlib.GameProfile profile) { ops.add(profile.getId()); }
    public boolean m_11303_(com.mojang.authlib.GameProfile profile) { return ops.contains(profile.getId()); }

    public List<ServerPlayer> m_11314_() { return players; }
    public ServerPlayer m_11259_(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }
    public String[] m_11307_() {
        String[] names = new String[players.size()];
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).m_36316_().getName();
        return names;
    }

    public void m_240416_(Component message, boolean overlay) {
        server.m_213846_(message);
        for (ServerPlayer player : players) player.m_5661_(message, overlay);
    }
}
