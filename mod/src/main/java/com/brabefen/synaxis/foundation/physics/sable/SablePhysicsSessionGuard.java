/*
 * Tracks whether a physics session is open and numbers each one: beginSession increments the
 * generation, so active(3) turns false once generation 4 begins or the session closes.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import java.util.concurrent.atomic.AtomicLong;

public final class SablePhysicsSessionGuard {
    private final AtomicLong generation = new AtomicLong();
    private volatile boolean active;

    long beginSession() {
        long next = generation.incrementAndGet();
        active = true;
        return next;
    }

    void closeSession() {
        active = false;
    }

    long currentGeneration() {
        return generation.get();
    }

    boolean active() {
        return active;
    }

    boolean active(long handleGeneration) {
        return active && generation.get() == handleGeneration;
    }
}
