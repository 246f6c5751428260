/*
 * Lets another thread cancel the running loop call. The engine registers the active watcher here
 * for the duration of a run and clears it afterwards, and interruptExecution forwards to whichever
 * watcher is registered at that moment.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Thread-safe watcher registration for cancelling the active execution.
 */
final class LuacuitExecutionHandle {
    private final AtomicReference<LuacuitWatcherLib> watcher = new AtomicReference<>();

    void setWatcher(LuacuitWatcherLib nextWatcher) {
        watcher.set(nextWatcher);
    }

    /**
     * Does nothing when no watcher is registered, for example between runs.
     */
    void interruptExecution() {
        LuacuitWatcherLib current = watcher.get();
        if (current != null) {
            current.interruptExecution();
        }
    }
}
