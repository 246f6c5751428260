package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntimeBinding;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

/**
 * Exposes only validity through the binding. Removing the constraint and toggling contacts stay
 * package-private.
 */
class SableConstraintHandle implements ConstraintRuntimeBinding {

    private final PhysicsConstraintHandle delegate;

    SableConstraintHandle(PhysicsConstraintHandle delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isValid() {
        return delegate.isValid();
    }

    void setContactsEnabled(boolean enabled) {
        delegate.setContactsEnabled(enabled);
    }

    void removeInternal() {
        delegate.remove();
    }

    PhysicsConstraintHandle nativeHandle() {
        return delegate;
    }
}
