/*
 * Callback run with the context of each lifecycle event it is subscribed to.
 */
package com.brabefen.synaxis.foundation.physics.event;

@FunctionalInterface
public interface PhysicsBodyLifecycleListener {
    void onBodyLifecycle(PhysicsBodyLifecycleContext context);
}
