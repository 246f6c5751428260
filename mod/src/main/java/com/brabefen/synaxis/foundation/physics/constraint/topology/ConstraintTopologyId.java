/*
 * Names a topology edge by backend and value; neither may be null.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import java.util.Objects;

public record ConstraintTopologyId(String backend, String value) {
    public ConstraintTopologyId {
        Objects.requireNonNull(backend, "backend");
        Objects.requireNonNull(value, "value");
    }
}
