package com.brabefen.synaxis.foundation.physics.constraint;

/** Runtime binding handle for one constraint key. */
public interface ConstraintRuntimeBinding {
    /**
     * Reports whether this handle is still valid for its key.
     */
    boolean isValid();
}
