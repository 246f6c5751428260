package com.brabefen.synaxis.foundation.physics.constraint;

/**
 * Reported by ConstraintAccess.executionMode(), which defaults to EVENTUAL_GAME_THREAD.
 */
public enum ConstraintExecutionMode {
    /** Mutation commands are queued and applied on the game-thread physics path. */
    EVENTUAL_GAME_THREAD,
    /** Mutation commands must be called from the active substep phase. */
    IMMEDIATE_SUBSTEP,
    /** Only read operations are supported. */
    READ_ONLY
}
