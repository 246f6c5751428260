/*
 * Two flags passed with an assembly request; defaults() switches both on.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

public record AssemblyOptions(boolean inheritContainingBodyMotion, boolean moveRetainedState) {
    public static AssemblyOptions defaults() {
        return new AssemblyOptions(true, true);
    }
}
