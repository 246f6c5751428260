/*
 * Declares the two server-side assembly operations: gathering the blocks connected to an origin,
 * and assembling a requested block set into a body. EMPTY is a no-op implementation that finds and
 * builds nothing.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public interface AssemblyAccess {
    /**
     * Null-object fallback. It throws NullPointerException for any null argument, but otherwise
     * always returns a NO_BLOCKS result or an empty Optional.
     */
    AssemblyAccess EMPTY = new AssemblyAccess() {
        @Override
        public AssemblyGatherResult gatherConnected(ServerLevel level, BlockPos origin, AssemblyGatherOptions options) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(origin, "origin");
            Objects.requireNonNull(options, "options");
            return AssemblyGatherResult.noBlocks();
        }

        @Override
        public Optional<AssemblyResult> assemble(ServerLevel level, AssemblyRequest request) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(request, "request");
            return Optional.empty();
        }
    };

    AssemblyGatherResult gatherConnected(ServerLevel level, BlockPos origin, AssemblyGatherOptions options);

    /**
     * An empty Optional means no assembly result was produced for the request.
     */
    Optional<AssemblyResult> assemble(ServerLevel level, AssemblyRequest request);
}
