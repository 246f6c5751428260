/*
 * Pose states; available() counts AVAILABLE, GROUND and STALE as usable.
 */
package com.brabefen.synaxis.foundation.physics.render;

public enum PhysicsPoseAvailability {
    AVAILABLE,
    GROUND,
    UNAVAILABLE,
    STALE,
    REMOVED
}
