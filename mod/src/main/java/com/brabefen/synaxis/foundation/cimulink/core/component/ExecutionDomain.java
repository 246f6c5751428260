/*
 * Names the contexts a component may run in: the game tick and two physics substep modes.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

public enum ExecutionDomain {
    GAME_TICK,
    PHYSICS_SUBSTEP_READONLY,
    PHYSICS_SUBSTEP_CONTROL
}
