/*
 * Reports a finished assembly: the new body, the body it was split from if any, the number of
 * blocks moved and the source volume. A null splitFromBody is normalised to Optional.empty().
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;

public record AssemblyResult(BodyId body, Optional<BodyId> splitFromBody, int movedBlocks, BlockVolume sourceVolume) {
    public AssemblyResult {
        body = Objects.requireNonNull(body, "body");
        splitFromBody = splitFromBody == null ? Optional.empty() : splitFromBody;
        if (movedBlocks < 0) {
            throw new IllegalArgumentException("movedBlocks must be non-negative");
        }
        sourceVolume = Objects.requireNonNull(sourceVolume, "sourceVolume");
    }
}
