/*
 * Runs control chair input deltas on one lazily created daemon thread, away from the caller. start
 * builds the executor when none is live. submit creates it on demand and queues
 * ControlChairInputManager.accept, so deltas are handled one at a time in submission order. stop
 * shuts the executor down and discards it, so the next submit builds a fresh one.
 */
package com.brabefen.synaxis.foundation.input;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public final class ControlChairInputServerWorker {
    /**
     * Guards every read and write of executor. submit calls start while already holding it, which
     * works because Java monitors are reentrant.
     */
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
                // Daemon, so a leftover worker thread does not keep the JVM running.
                thread.setDaemon(true);
                return thread;
            };
            executor = Executors.newSingleThreadExecutor(factory);
        }
    }

    public static void stop() {
        synchronized (LOCK) {
            if (executor != null) {
                // shutdownNow interrupts a running task and drops any queued deltas instead of
                // waiting for them.
                executor.shutdownNow();
                executor = null;
            }
        }
    }

    public static void submit(UUID playerId, ControlChairInputDelta delta) {
        // The delta's own sequence number is passed on as the tick.
        submit(playerId, delta, delta.sequence());
    }

    public static void submit(UUID playerId, ControlChairInputDelta delta, long tick) {
        ExecutorService current;
        synchronized (LOCK) {
            if (executor == null || executor.isShutdown()) {
                start();
            }
            // The reference is copied under the lock so that execute runs outside it; a concurrent
            // stop can then null the field without affecting this call.
            current = executor;
        }
        if (current != null && !current.isShutdown()) {
            try {
                current.execute(() -> ControlChairInputManager.accept(playerId, delta, tick));
            } catch (RejectedExecutionException ignored) {
                // Stopped after the lock was released; the delta is dropped.
            }
        }
    }
}
