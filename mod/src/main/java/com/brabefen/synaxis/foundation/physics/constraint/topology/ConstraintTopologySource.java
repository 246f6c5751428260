/*
 * Marks whether an edge was declared by Synaxis or observed from a backend.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

public enum ConstraintTopologySource {
    SYNAXIS_DECLARED,
    BACKEND_OBSERVED
}
