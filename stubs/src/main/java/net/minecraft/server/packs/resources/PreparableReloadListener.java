// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.PreparableReloadListener): only what is called.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Declares only the reload entry point and its barrier's wait method.
 */
public interface PreparableReloadListener {
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                    ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    interface PreparationBarrier {
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
