// Stand-in for Minecraft 1.20.1 (net.minecraft.server.packs.resources.ResourceManagerReloadListener): only what is called.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);

    @Override
    default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                           ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // The game passes Unit.INSTANCE, not null, and profiles the call in applyProfiler.
        return barrier.m_6769_(null).thenRunAsync(() -> m_6213_(manager), gameExecutor);
    }
}
