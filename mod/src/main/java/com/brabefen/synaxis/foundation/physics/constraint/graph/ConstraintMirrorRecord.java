/*
 * Holds one persisted constraint snapshot: its key, spec, configuration and status. The compact
 * constructor requires a non-null key, spec and status, replaces a null configuration with EMPTY,
 * and rejects REMOVED. edge() builds a ConstraintEdge from the two bodies of the spec, the kind
 * and the active flag.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

import java.util.Objects;

public record ConstraintMirrorRecord(
        ConstraintKey key,
        ConstraintSpec spec,
        ConstraintConfiguration configuration,
        ConstraintStatus status) {
    /**
     * A convenience constructor for callers with no configuration; it passes
     * ConstraintConfiguration.EMPTY.
     */
    public ConstraintMirrorRecord(ConstraintKey key, ConstraintSpec spec, ConstraintStatus status) {
        this(key, spec, ConstraintConfiguration.EMPTY, status);
    }

    public ConstraintMirrorRecord {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        configuration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
        Objects.requireNonNull(status, "status");
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed constraints are not persisted in the mirror cache");
        }
    }

    /**
     * The kind comes from the spec class and the active flag from status.active().
     */
    public ConstraintEdge edge() {
        return new ConstraintEdge(key, spec.bodyA(), spec.bodyB(), ConstraintKind.fromSpec(spec), status.active());
    }
}
