/*
 * Moves delta handling off the caller's thread onto one lazily started daemon thread, so deltas
 * reach the sessions one at a time in submission order. start and stop guard the executor with one
 * lock, and submit restarts it when it is absent.
 */
package com.brabefen.synaxis.foundation.input;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public final class ControlChairInputServerWorker {
    private static final Object LOCK = new Object();
    private static ExecutorService executor;

    private ControlChairInputServerWorker() {
    }

    public static void start() {
        synchronized (LOCK) {
            if (executor != null && !executor.isShutdown()) {
                return;
            }
            ThreadFactory factory = runnable -> {
                Thread thread = new Thread(runnable, "Synaxis-ControlChairInput");
                thread.setDaemon(true);
                return thread;
            };
            executor = Executors.newSingleThreadExecutor(factory);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (executor != null) {
                // shutdownNow discards any queued deltas that have not run yet.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    public static void submit(UUID playerId, ControlChairInputDelta delta) {
        ExecutorService current;
        synchronized (LOCK) {
            if (executor == null || executor.isShutdown()) {
                // start takes the same monitor, which is reentrant, so calling it while holding
                // the lock does not block.
                start();
            }
            current = executor;
        }
        if (current == null || current.isShutdown()) {
            return;
        }
        try {
            // If no session is bound for the player, the manager discards the delta.
            current.execute(() -> ControlChairInputManager.accept(playerId, delta));
        } catch (RejectedExecutionException ignored) {
            // Stopped after the lock was released; the delta is dropped.
        }
    }
}
