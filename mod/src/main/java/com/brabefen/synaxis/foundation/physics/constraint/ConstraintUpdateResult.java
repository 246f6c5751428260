/*
 * Outcome of a constraint call. Configured replace counts APPLIED, QUEUED and STORED_DESIRED as
 * success.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

public enum ConstraintUpdateResult {
    APPLIED,
    QUEUED,
    STORED_DESIRED,
    NOT_FOUND,
    NOT_ACTIVE,
    UNSUPPORTED_COMMAND,
    UNSUPPORTED_CONSTRAINT_KIND,
    INVALID_PHASE,
    INVALID_SPEC,
    INVALID_DIMENSION
}
