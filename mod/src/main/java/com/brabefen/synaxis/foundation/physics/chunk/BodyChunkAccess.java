/*
 * Gives read-only lookup of which chunk span a body covers in a given server level.
 */
package com.brabefen.synaxis.foundation.physics.chunk;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

/**
 * Derived body-to-chunk occupancy view.
 */
public interface BodyChunkAccess {
    /**
     * Checks its arguments for null and reports no span for any body.
     */
    BodyChunkAccess EMPTY = new BodyChunkAccess() {
        @Override
        public Optional<BodyChunkSpan> chunkSpan(ServerLevel level, BodyId bodyId) {
            Objects.requireNonNull(level, "level");
            Objects.requireNonNull(bodyId, "bodyId");
            return Optional.empty();
        }
    };

    Optional<BodyChunkSpan> chunkSpan(ServerLevel level, BodyId bodyId);
}
