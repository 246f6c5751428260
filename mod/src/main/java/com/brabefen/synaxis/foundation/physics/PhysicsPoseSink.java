/*
 * Moves a body directly: it sets its world pose, clears its velocity and wakes it.
 */
package com.brabefen.synaxis.foundation.physics;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Writable capability for moving a physics body.
 */
public interface PhysicsPoseSink {
    /**
     * Sink whose methods all do nothing, for use where there is no body.
     */
    PhysicsPoseSink NONE = new PhysicsPoseSink() {
        @Override
        public void setWorldPose(Vector3dc position, Quaterniondc orientation) {
        }

        @Override
        public void resetVelocity() {
        }

        @Override
        public void wakeUp() {
        }
    };

    void setWorldPose(Vector3dc position, Quaterniondc orientation);

    void resetVelocity();

    void wakeUp();
}
