// Stand-in for Minecraft 1.20.1 (net.minecraft.util.thread.BlockableEventLoop): only what is called.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/** Tasks queued from any thread run on the loop's own thread when it drains them. */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<R> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop(String name) { this.name = name; }

    protected abstract R m_6681_(Runnable runnable);
    protected abstract Thread m_6304_();

    public boolean m_18695_() { return Thread.currentThread() == m_6304_(); }

    public CompletableFuture<Void> m_18707_(Runnable runnable) {
        if (m_18695_()) { runnable.run(); return CompletableFuture.completedFuture(null); }
        return CompletableFuture.runAsync(runnable, this);
    }

    @Override public void execute(Runnable runnable) {
        if (m_18695_()) runnable.run();
        else pendingRunnables.add(m_6681_(runnable));
    }

    /** tell: queues the task for the next drain, even on the loop's own thread. */
    public void m_6937_(R task) { pendingRunnables.add(task); }

    /** Runs every queued task; call on the loop's thread. */
    public void m_18699_() {
        R task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }
}
