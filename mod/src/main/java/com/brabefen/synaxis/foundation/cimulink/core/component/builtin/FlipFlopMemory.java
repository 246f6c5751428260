/*
 * Holds the mutable state of one flip-flop instance: the stored output bit and the clock level
 * seen on the previous step. lastClock starts false, so a clock that is high on the very first
 * step counts as a rising edge.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;

public final class FlipFlopMemory implements ComponentMemory {

    private boolean value;
    private boolean lastClock;

    public FlipFlopMemory(boolean initialValue) {
        this.value = initialValue;
        this.lastClock = false;
    }

    public boolean value() {
        return value;
    }

    public void value(boolean value) {
        this.value = value;
    }

    public boolean lastClock() {
        return lastClock;
    }

    public void lastClock(boolean lastClock) {
        this.lastClock = lastClock;
    }
}
