// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer.MultiPlayerGameMode): the client's attacks, uses and
// block hits, sent to the server as packets. The stand-in client holds no copy of the server's blocks and entities to
// predict an outcome with: the integrated server handles each packet at once in this JVM, and its answer stands.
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

    /** startDestroyBlock */
    public boolean m_105269_(BlockPos pos, Direction face) {
        connection.m_104955_(new ServerboundPlayerActionPacket(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face, 0));
        return true;
    }

    private InteractionResult send(Packet<?> packet) {
        ServerPlayer server = LocalConnection.clientPlayerOnServer.get();
        if (server == null) return InteractionResult.PASS;
        server.f_8906_.answered = InteractionResult.PASS;
        connection.m_104955_(packet);
        return server.f_8906_.answered;
    }
}
