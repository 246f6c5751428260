/*
 * Handle to a constraint that reports whether it is still valid.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public interface ConstraintHandle {
    /**
     * Placeholder handle whose isValid() is always false.
     */
    ConstraintHandle NONE = new ConstraintHandle() {
        @Override
        public boolean isValid() {
            return false;
        }
    };

    boolean isValid();
}
