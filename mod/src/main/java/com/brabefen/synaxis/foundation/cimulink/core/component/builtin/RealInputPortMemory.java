/*
 * Buffers a real number supplied from outside the circuit in two stages: acceptExternal stores it
 * as pending, and publishPending copies pending into the value that published returns until the
 * next publish.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;

import java.util.concurrent.atomic.AtomicLong;

public final class RealInputPortMemory implements ComponentMemory {

    /**
     * The double is kept as raw long bits in an AtomicLong so a write and a read on different
     * threads each see a whole value.
     */
    private final AtomicLong pendingBits = new AtomicLong(Double.doubleToRawLongBits(0.0D));
    private double published;

    public void acceptExternal(double value) {
        // NaN and infinities are stored as 0.0, so pending and published only ever hold finite
        // numbers.
        double sanitized = Double.isFinite(value) ? value : 0.0D;
        pendingBits.set(Double.doubleToRawLongBits(sanitized));
    }

    public double pending() {
        return Double.longBitsToDouble(pendingBits.get());
    }

    public void publishPending() {
        published = pending();
    }

    public double published() {
        return published;
    }
}
