// Stand-in support for Forge 47 networking: the client and the server share this JVM, so a packet
// is handed across directly. The runtime sets who the local client's player is on the server and
// which threads run each side's main-thread work (both default to running at once).
package net.minecraftforge.network;

import java.util.concurrent.Executor;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    /** Runs work on the client main thread. */
    public static volatile Executor clientExecutor = Runnable::run;
    /** Runs work on the server main thread. */
    public static volatile Executor serverExecutor = Runnable::run;
    /** The server-side player of this JVM's client (the sender of PLAY_TO_SERVER packets); null when none. */
    public static volatile Supplier<ServerPlayer> clientPlayerOnServer = () -> null;
    /** Whether a server player is the one this JVM's client plays as. */
    public static volatile Predicate<ServerPlayer> isLocalClient = p -> true;

    private LocalConnection() {}
}
