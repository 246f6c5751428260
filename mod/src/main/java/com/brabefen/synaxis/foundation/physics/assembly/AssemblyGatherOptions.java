/*
 * Holds the block limit and the optional connection rule for a gather. The constructor rejects a
 * limit below 1, and defaults() uses the 256000 cap with no rule.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import org.jetbrains.annotations.Nullable;

public record AssemblyGatherOptions(int maxBlocks, @Nullable AssemblyConnectionRule connectionRule) {
    private static final int DEFAULT_MAX_BLOCKS = 256000;

    public AssemblyGatherOptions {
        if (maxBlocks < 1) {
            throw new IllegalArgumentException("maxBlocks must be at least 1");
        }
    }

    public static AssemblyGatherOptions defaults() {
        return new AssemblyGatherOptions(DEFAULT_MAX_BLOCKS, null);
    }

    @Nullable
    public AssemblyConnectionRule connectionRule() {
        return this.connectionRule;
    }
}
