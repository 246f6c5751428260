package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntimeBinding;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

/**
 * Exposes only validity through the binding. Removing the constraint and toggling contacts stay
 * package-private.
 */
class SableConstraintHandle implements ConstraintRuntimeBinding {

    private final PhysicsConstraintHandle delegate;
    private final SablePhysicsSessionGuard sessionGuard;
    private final long generation;

    SableConstraintHandle(PhysicsConstraintHandle delegate) {
        this(delegate, null);
    }

    /**
     * The handle belongs to the guard's current session; once that session closes it stays
     * inactive, even after a later session begins. Without a guard it is always active.
     */
    SableConstraintHandle(PhysicsConstraintHandle delegate, SablePhysicsSessionGuard sessionGuard) {
        this.delegate = delegate;
        this.sessionGuard = sessionGuard;
        this.generation = sessionGuard == null ? 0L : sessionGuard.currentGeneration();
    }

    boolean sessionActive() {
        return sessionGuard == null || sessionGuard.active(generation);
    }

    @Override
    public boolean isValid() {
        return sessionActive() && delegate.isValid();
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

    PhysicsConstraintHandle delegate() {
        return delegate;
    }
}
