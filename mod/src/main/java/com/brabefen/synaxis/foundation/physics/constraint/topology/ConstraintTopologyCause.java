/*
 * Lists the reasons a constraint topology change can be reported.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

public enum ConstraintTopologyCause {
    BACKEND_ADDED,
    BACKEND_REMOVED,
    BODY_UNLOADED,
    BODY_REMOVED,
    HANDLE_REFRESH,
    HANDLE_PRUNE
}
