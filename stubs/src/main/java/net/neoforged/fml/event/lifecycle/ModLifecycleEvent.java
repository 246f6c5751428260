// Stand-in for FML's net.neoforged.fml.event.lifecycle.ModLifecycleEvent: a plain replacement written from this program's callers.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * A setup phase posted on each mod's bus. Work handed to enqueueWork runs after every listener
 * of the phase has run, in the order it was queued, on the thread that posted the phase.
 */
public abstract class ModLifecycleEvent extends Event implements IModBusEvent {
    private final List<Runnable> queued = new ArrayList<>();

    protected ModLifecycleEvent() {
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return enqueueWork(() -> {
            work.run();
            return null;
        });
    }

    public <T> CompletableFuture<T> enqueueWork(Supplier<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        synchronized (queued) {
            queued.add(() -> {
                try {
                    future.complete(work.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
        }
        return future;
    }

    /** Runs the queued work; called by the loader once the phase has been posted. */
    public void runQueuedWork() {
        List<Runnable> work;
        synchronized (queued) {
            work = new ArrayList<>(queued);
            queued.clear();
        }
        work.forEach(Runnable::run);
    }
}
