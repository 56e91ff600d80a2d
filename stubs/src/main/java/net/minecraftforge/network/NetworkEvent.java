// Stand-in for Forge 47 (net.minecraftforge.network.NetworkEvent): only what is called.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The player who sent a PLAY_TO_SERVER packet; null on the client. */
        public ServerPlayer getSender() { return sender; }

        public void setPacketHandled(boolean packetHandled) { this.packetHandled = packetHandled; }

        public boolean getPacketHandled() { return packetHandled; }

        /**
         * Chooses the server executor only for PLAY_TO_SERVER, where Forge picks by reception
         * side, so LOGIN_TO_SERVER work would also reach the server.
         */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            (direction == NetworkDirection.PLAY_TO_SERVER ? LocalConnection.serverExecutor : LocalConnection.clientExecutor).execute(() -> {
                try {
                    runnable.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }
    }
}
