/*
 * Pushes loads into a physics body. Continuous forces and torques are given in world space,
 * impulses in body-local space, and some variants apply the load at a local point.
 */
package com.brabefen.synaxis.foundation.physics;

import org.joml.Vector3dc;

/**
 * Applies forces, torques and impulses to a physics body.
 */
public interface PhysicsForceSink {
    /**
     * Shared sink whose methods all ignore their arguments. It can stand in wherever there is no
     * body to act on.
     */
    PhysicsForceSink NONE = new PhysicsForceSink() {
        @Override
        public void applyWorldForce(Vector3dc forceWorld) {
        }

        @Override
        public void applyWorldTorque(Vector3dc torqueWorld) {
        }

        @Override
        public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
        }

        @Override
        public void applyLocalImpulse(Vector3dc impulseLocal) {
        }

        @Override
        public void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal) {
        }

        @Override
        public void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal) {
        }
    };

    void applyWorldForce(Vector3dc forceWorld);

    void applyWorldTorque(Vector3dc torqueWorld);

    void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal);

    void applyLocalImpulse(Vector3dc impulseLocal);

    void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal);

    void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal);
}
