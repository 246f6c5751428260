package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the reusable VM of one instance. Worker threads install and clear it while the game
 * thread may clear it too, hence the atomic reference.
 */
public final class LuacuitWarmVmState {
    private final AtomicReference<LuacuitWarmVm> current = new AtomicReference<>();

    Optional<LuacuitWarmVm> current() {
        return Optional.ofNullable(current.get());
    }

    void install(LuacuitWarmVm warmVm) {
        current.set(warmVm);
    }

    void clear() {
        current.set(null);
    }
}
