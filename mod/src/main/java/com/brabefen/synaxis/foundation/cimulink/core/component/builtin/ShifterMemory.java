/*
 * Keeps a fixed-length queue of delay + 1 signal values and the last clock level, which
 * ShifterComponent uses to delay a signal.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayDeque;
import java.util.Queue;

public final class ShifterMemory implements ComponentMemory {

    private final Queue<SignalValue> queue;
    private SignalValue fallbackValue;
    private boolean lastClock;

    public ShifterMemory(int delay, SignalValue defaultValue) {
        this.queue = new ArrayDeque<>(delay + 2);
        this.fallbackValue = defaultValue;
        this.lastClock = false;
        // Prefills delay + 1 copies, so the head reaches a shifted-in value only after delay more
        // shifts.
        while (queue.size() <= delay) {
            queue.add(defaultValue);
        }
    }

    public void shift(SignalValue nextValue) {
        // A null input repeats the last non-null value shifted in, or the default value if none
        // has been shifted in yet.
        fallbackValue = nextValue == null ? fallbackValue : nextValue;
        // Polling one value and then adding one keeps the length at delay + 1.
        queue.poll();
        queue.add(fallbackValue);
    }

    public SignalValue output() {
        SignalValue value = queue.peek();
        return value == null ? fallbackValue : value;
    }

    public boolean lastClock() {
        return lastClock;
    }

    public void lastClock(boolean lastClock) {
        this.lastClock = lastClock;
    }
}
