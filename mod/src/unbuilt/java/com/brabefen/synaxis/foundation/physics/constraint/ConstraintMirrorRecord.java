/*
 * Holds one persisted constraint: its key, its spec and a status. REMOVED is refused, and edge()
 * projects the record into a graph edge.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import java.util.Objects;

public record ConstraintMirrorRecord(
        ConstraintKey key,
        ConstraintSpec spec,
        ConstraintStatus status
) {
    public ConstraintMirrorRecord {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(status, "status");
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed constraints are not persisted in the mirror cache");
        }
    }

    /**
     * Unlike ConstraintEdge.active, the edge's active flag is taken from status.active() rather
     * than fixed at true.
     */
    public ConstraintEdge edge() {
        return new ConstraintEdge(key, spec.bodyA(), spec.bodyB(), ConstraintKind.fromSpec(spec), status.active());
    }
}
