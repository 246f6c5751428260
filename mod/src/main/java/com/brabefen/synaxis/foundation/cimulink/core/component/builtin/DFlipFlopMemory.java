/*
 * Mutable single-bit store that the D flip-flop overwrites with its input and reads back for its
 * output; it starts at the constructor's value.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;

public final class DFlipFlopMemory implements ComponentMemory {

    private boolean value;

    public DFlipFlopMemory(boolean initialValue) {
        this.value = initialValue;
    }

    public boolean value() {
        return value;
    }

    public void value(boolean value) {
        this.value = value;
    }
}
