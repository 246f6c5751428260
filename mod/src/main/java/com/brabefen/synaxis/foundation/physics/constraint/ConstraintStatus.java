/*
 * Lifecycle states of a constraint; only ACTIVE reports active().
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public enum ConstraintStatus {
    ACTIVE,
    PENDING,
    BROKEN,
    REMOVED;

    public boolean active() {
        return this == ACTIVE;
    }
}
