/*
 * Single shared memory value for component types that keep no instance state.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

public enum EmptyComponentMemory implements ComponentMemory {
    INSTANCE
}
