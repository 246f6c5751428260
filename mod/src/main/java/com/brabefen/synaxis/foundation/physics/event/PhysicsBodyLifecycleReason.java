/*
 * Tells why a lifecycle event fired: body added, unloaded or removed.
 */
package com.brabefen.synaxis.foundation.physics.event;

public enum PhysicsBodyLifecycleReason {
    ADDED,
    UNLOADED,
    REMOVED
}
