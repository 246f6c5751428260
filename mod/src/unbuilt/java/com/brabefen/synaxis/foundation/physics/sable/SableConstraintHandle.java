/*
 * Wraps a Sable physics constraint handle behind the project's ConstraintHandle interface,
 * forwarding validity checks and removal to it.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

public class SableConstraintHandle implements ConstraintHandle {
    private final PhysicsConstraintHandle delegate;

    public SableConstraintHandle(PhysicsConstraintHandle delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isValid() {
        return this.delegate.isValid();
    }

    /**
     * Package-private, so only code in this package can remove the underlying constraint through
     * the wrapper.
     */
    void removeInternal() {
        this.delegate.remove();
    }

    PhysicsConstraintHandle delegate() {
        return this.delegate;
    }
}
