// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): the client's attacks, uses and
// block hits, sent to the server as packets. The stand-in client holds no copy of the server's blocks and entities to
// predict an outcome with: the integrated server handles each packet at once in this JVM, and its answer stands. So
// the server, not the client, counts a held hit's digging progress (as the game's server does for a late stop).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.LocalConnection;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;
    private BlockPos destroyBlockPos = BlockPos.f_121853_;
    private boolean isDestroying;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** attack */
    public void m_105223_(Player player, Entity target) {
        connection.m_104955_(ServerboundInteractPacket.m_179605_(target, player.m_6144_()));
    }

    /** interact */
    public InteractionResult m_105226_(Player player, Entity target, InteractionHand hand) {
        return send(ServerboundInteractPacket.m_179608_(target, player.m_6144_(), hand));
    }

    /** useItemOn */
    public InteractionResult m_233732_(Player player, InteractionHand hand, BlockHitResult hit) {
        return send(new ServerboundUseItemOnPacket(hand, hit, 0));
    }

    /** useItem */
    public InteractionResult m_233721_(Player player, InteractionHand hand) {
        return send(new ServerboundUseItemPacket(hand, 0));
    }

    /** startDestroyBlock: a hit on another block than the one being dug lets that one go and starts on this one. */
    public boolean m_105269_(BlockPos pos, Direction face) {
        if (isDestroying && pos.equals(destroyBlockPos)) return true;
        m_105276_();
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face, 0));
        isDestroying = true;
        destroyBlockPos = pos.m_7949_();
        return true;
    }

    /** continueDestroyBlock: the server digs the block hit by the player's speed; a new block aimed at is hit anew. */
    public boolean m_105283_(BlockPos pos, Direction face) {
        return m_105269_(pos, face);
    }

    /** stopDestroyBlock: the digging is let go. */
    public void m_105276_() {
        if (isDestroying) connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN, 0));
        isDestroying = false;
    }

    private InteractionResult send(Packet<?> packet) {
        ServerPlayer server = LocalConnection.clientPlayerOnServer.get();
        if (server == null) return InteractionResult.PASS;
        server.f_8906_.answered = InteractionResult.PASS;
        connection.m_104955_(packet);
        return server.f_8906_.answered;
    }
}
