// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level.ServerPlayer): only what is called.
package net.minecraft.server.level;

import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl f_8906_;       // connection
    public final MinecraftServer f_8924_;               // server
    public final ServerPlayerGameMode f_8941_;          // gameMode
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;
    private boolean respawnForced;
    private float respawnAngle;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);
    private Entity camera;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    // ---- game mode ----
    public boolean m_143403_(GameType mode) { return f_8941_.m_143473_(mode); }
    @Override public boolean m_7500_() { return f_8941_.m_9290_() == GameType.CREATIVE; }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }

    // ---- messages ----
    public void m_240418_(Component message, boolean overlay) {
        if (f_8906_ != null) f_8906_.m_9829_(new ClientboundSystemChatPacket(message, overlay));
    }
    @Override public void m_213846_(Component message) { m_240418_(message, false); }
    @Override public boolean m_6999_() { return m_284548_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46144_); }
    @Override public boolean m_7028_() { return true; }
    @Override public boolean m_6102_() { return true; }
    @Override public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }

    @Override public int m_8088_() { return f_8924_ == null ? 0 : f_8924_.m_129944_(m_36316_()); }

    // ---- ticking ----
    /** Level tick: the server-side part; the player's own tick runs in doTick from the connection. */
    @Override public void m_8119_() {
        f_8941_.m_7712_();
        if (f_19802_ > 0) f_19802_--;
    }

    public void m_9240_() {
        super.m_8119_();
    }

    public net.minecraft.server.PlayerAdvancements m_8960_() { return advancements; }
    public void m_9213_(Entity entity) { this.camera = entity == null ? this : entity; }
    public boolean m_9232_() { return f_8906_ == null || m_213877_() && m_146911_() == RemovalReason.UNLOADED_WITH_PLAYER; }

    // ---- respawn ----
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public BlockPos m_8961_() { return respawnPosition; }
    public boolean m_8964_() { return respawnForced; }
    public float m_8962_() { return respawnAngle; }

    /**
     * Unlike the game, which can tell the player that the spawn point was set, this stub ignores
     * sendMessage and sends nothing.
     */
    public void m_9158_(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            respawnPosition = null;
            respawnDimension = Level.f_46428_;
            respawnAngle = 0.0F;
            respawnForced = false;
        } else {
            respawnPosition = pos;
            respawnDimension = dimension;
            respawnAngle = angle;
            respawnForced = forced;
        }
    }

    // ---- teleport ----
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_8127_();
        if (level == m_9236_()) {
            if (f_8906_ != null) f_8906_.m_9774_(x, y, z, yaw, pitch);
            else m_7678_(x, y, z, yaw, pitch);
            return;
        }
        moveToLevel(level, x, y, z, yaw, pitch);
    }

    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yaw, float pitch) {
        double nx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float nyaw = relative.contains(RelativeMovement.Y_ROT) ? m_146908_() + yaw : yaw;
        float npitch = relative.contains(RelativeMovement.X_ROT) ? m_146909_() + pitch : pitch;
        m_8999_(level, nx, ny, nz, nyaw, npitch);
        return true;
    }

    @Override public Entity changeDimension(ServerLevel destination, ITeleporter teleporter) {
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.m_46472_()))) return null;
        ServerLevel from = m_284548_();
        Entity placed = teleporter.placeEntity(this, from, destination, m_146908_(), spawnPortal -> {
            moveToLevel(destination, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
            return this;
        });
        if (placed == this && m_9236_() != destination) moveToLevel(destination, m_20185_(), m_20186_(), m_20189_(), m_146908_(), m_146909_());
        return placed;
    }

    private void moveToLevel(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        ResourceKey<Level> fromDim = m_9236_().m_46472_();
        m_284535_(level);
        m_7678_(x, y, z, yaw, pitch);
        level.m_7967_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromDim, level.m_46472_()));
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", f_8941_.m_9290_().ordinal());
        if (respawnPosition != null) {
            tag.m_128405_("SpawnX", respawnPosition.m_123341_());
            tag.m_128405_("SpawnY", respawnPosition.m_123342_());
            tag.m_128405_("SpawnZ", respawnPosition.m_123343_());
            tag.m_128379_("SpawnForced", respawnForced);
            tag.m_128350_("SpawnAngle", respawnAngle);
            tag.m_128359_("SpawnDimension", respawnDimension.m_135782_().toString());
        }
    }

    /**
     * SpawnDimension is written by m_7380_ but not read back here, so a loaded respawn point keeps
     * whatever dimension is already held, unlike the game, which restores it.
     */
    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128425_("playerGameType", 99)) m_143403_(GameType.values()[tag.m_128451_("playerGameType")]);
        if (tag.m_128425_("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.m_128451_("SpawnX"), tag.m_128451_("SpawnY"), tag.m_128451_("SpawnZ"));
            respawnForced = tag.m_128471_("SpawnForced");
            respawnAngle = tag.m_128457_("SpawnAngle");
        }
    }
}
