/*
 * Reports a gather's outcome: a status, the gathered positions, how many blocks were examined and
 * an optional bounding volume. The constructor requires a status and blocks, and rejects a
 * negative count.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public record AssemblyGatherResult(AssemblyGatherStatus status, Set<BlockPos> blocks, int checkedBlocks, @Nullable BlockVolume blockVolume) {
    public AssemblyGatherResult {
        status = Objects.requireNonNull(status, "status");
        // Set.copyOf stores an unmodifiable copy and throws on null elements, so later changes to
        // the caller's set don't reach the result.
        blocks = Set.copyOf(Objects.requireNonNull(blocks, "blocks"));
        if (checkedBlocks < 0) {
            throw new IllegalArgumentException("checkedBlocks must be non-negative");
        }
    }

    /**
     * Shared shape of an empty outcome, returned by AssemblyAccess.EMPTY: zero blocks examined and
     * no volume.
     */
    public static AssemblyGatherResult noBlocks() {
        return new AssemblyGatherResult(AssemblyGatherStatus.NO_BLOCKS, Set.of(), 0, null);
    }

    public boolean success() {
        return this.status == AssemblyGatherStatus.SUCCESS;
    }

    @Nullable
    public BlockVolume blockVolume() {
        return this.blockVolume;
    }
}
