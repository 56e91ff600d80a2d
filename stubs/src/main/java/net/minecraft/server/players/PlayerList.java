// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players.PlayerList): only what is called, plus login, logout and respawn.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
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
        // Reads the file straight from the world folder; the game also sends join packets and
        // broadcasts a joined message.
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
        // The game also dismounts vehicles and tells other clients the player left.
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

    /**
     * Respawn: a new player object takes the old one's place, connection and id; with keepEverything
     * (leaving the End) it copies the old one's whole state, otherwise only Forge's "PlayerPersisted"
     * data and the game mode. Then Forge's Clone and PlayerRespawnEvent fire.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        players.remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        ServerLevel level = server.m_129880_(old.m_8963_());
        // Used without checking that a bed or respawn anchor still stands there, unlike the game.
        BlockPos spawn = old.m_8961_();
        if (level == null || spawn == null) {
            level = server.m_129783_();
            spawn = level.m_220360_();
        }
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        if (keepEverything) {
            fresh.m_20361_(old);
        } else if (old.getPersistentData().m_128441_("PlayerPersisted")) {
            fresh.getPersistentData().m_128365_("PlayerPersisted", old.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        }
        fresh.m_143403_(old.f_8941_.m_9290_());
        fresh.m_20234_(old.m_19879_());
        fresh.m_9158_(old.m_8963_(), old.m_8961_(), old.m_8962_(), old.m_8964_(), false);
        fresh.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, old.m_8962_(), 0.0F);
        fresh.f_8906_ = old.f_8906_;
        if (fresh.f_8906_ != null) fresh.f_8906_.f_9743_ = fresh;
        level.m_7967_(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.m_20148_(), fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
        return fresh;
    }

    public void m_11288_() {
        for (ServerPlayer player : new ArrayList<>(players)) if (player.f_8906_ != null) player.f_8906_.m_9933_();
    }

    /**
     * Ops live only in this in-memory set; the game keeps an op list with permission levels.
     */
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
