// Stand-in for Minecraft 1.20.1 (net.minecraft.server.network.ServerGamePacketListenerImpl): only what is called
// and the handlers its mixins target. Handlers apply the packet plainly to the player.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.LastSeenMessages;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPickItemPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    public boolean f_9736_;   // clientIsFloating (public, as an access transformer makes it)
    public int f_9737_;   // aboveGroundTickCount (public, likewise)
    /** Stand-in helper: what the last interaction or use handled here came to. The client has no copy of the world to predict it with, so it takes this answer. */
    public InteractionResult answered = InteractionResult.PASS;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        connection.m_9513_(this);
        player.f_8906_ = this;
    }

    public void m_9933_() {
        f_9743_.m_9240_();
        if (f_9736_ && !f_9743_.m_20096_()) f_9737_++;
        else { f_9736_ = false; f_9737_ = 0; }
    }

    public void m_9829_(Packet<?> packet) { f_9742_.m_9517_(packet); }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    public void m_9953_() {}

    public void m_7185_(ServerboundMovePlayerPacket packet) {
        double x = packet.m_134129_(f_9743_.m_20185_()), y = packet.m_134140_(f_9743_.m_20186_()), z = packet.m_134146_(f_9743_.m_20189_());
        float yRot = packet.m_134131_(f_9743_.m_146908_()), xRot = packet.m_134142_(f_9743_.m_146909_());
        f_9736_ = !packet.m_134139_();
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        f_9743_.m_6853_(packet.m_134139_());
    }

    public void m_7798_(ServerboundSetCarriedItemPacket packet) {
        if (packet.m_134498_() >= 0 && packet.m_134498_() < 9) f_9743_.m_150109_().f_35977_ = packet.m_134498_();
    }

    /** handleInteract: the player attacks or interacts with the entity, if it is within reach. */
    public void m_6946_(ServerboundInteractPacket packet) {
        Entity target = packet.m_179603_(f_9743_.m_284548_());
        f_9743_.m_20260_(packet.usingSecondaryAction());
        if (target == null || f_9743_.m_20280_(target) >= 36.0D) return;
        if (packet.hand() != null) answered = f_9743_.m_36157_(target, packet.hand());
        else if (target != f_9743_) f_9743_.m_5706_(target);
    }
    /** handleUseItem: the item in the hand is used through the player's game mode. */
    public void m_5760_(ServerboundUseItemPacket packet) {
        var stack = f_9743_.m_21120_(packet.m_134710_());
        if (!stack.m_41619_()) answered = f_9743_.f_8941_.m_6261_(f_9743_, f_9743_.m_9236_(), stack, packet.m_134710_());
    }
    /** handleUseItemOn: the hand is used on the block through the player's game mode, if the block is within reach. */
    public void m_6371_(ServerboundUseItemOnPacket packet) {
        var hit = packet.m_134706_();
        if (f_9743_.m_146892_().m_82557_(Vec3.m_82512_(hit.m_82425_())) >= 64.0D) return;
        answered = f_9743_.f_8941_.m_7179_(f_9743_, f_9743_.m_9236_(), f_9743_.m_21120_(packet.m_134703_()), packet.m_134703_(), hit);
    }
    /** handlePlayerAction: hitting a block goes to the player's game mode. */
    public void m_7502_(ServerboundPlayerActionPacket packet) {
        f_9743_.f_8941_.m_214168_(packet.m_134282_(), packet.m_134285_(), packet.m_134283_(), f_9743_.m_9236_().m_151558_(), 0);
    }
    public void m_5964_(ServerboundSetCreativeModeSlotPacket packet) {}
    public void m_5914_(ServerboundContainerClickPacket packet) {}
    /** handlePlayerCommand: the client's sneak and sprint key changes. */
    public void m_5681_(ServerboundPlayerCommandPacket packet) {
        switch (packet.m_134167_()) {
            case PRESS_SHIFT_KEY -> f_9743_.m_20260_(true);
            case RELEASE_SHIFT_KEY -> f_9743_.m_20260_(false);
            case START_SPRINTING -> f_9743_.m_6858_(true);
            case STOP_SPRINTING -> f_9743_.m_6858_(false);
            default -> { }
        }
    }
    /** handleClientCommand: a dead player's respawn request respawns it through the player list. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && f_9743_.m_21223_() <= 0.0F)
            server.m_6846_().m_11236_(f_9743_, false);
    }
    public void m_6557_(ServerboundContainerButtonClickPacket packet) {}
    public void m_7965_(ServerboundPickItemPacket packet) {}

    public void m_7388_(ServerboundChatCommandPacket packet) {
        server.m_18707_(() -> m_246958_(packet, new LastSeenMessages()));
    }

    private void m_246958_(ServerboundChatCommandPacket packet, LastSeenMessages lastSeen) {
        server.m_129892_().m_230957_(f_9743_.m_20203_(), packet.f_237922_());
    }
}
