/*
 * Geometry source for both motor controls: the relative angle and speed, the world torque axis,
 * and the companion inertia that scales outputs.
 */
package com.brabefen.synaxis.foundation.physics.control.motor;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;

import org.joml.Vector3dc;

public interface DynamicMotorKinematics {
    DynamicMotorMeasurement measure(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config);

    Vector3dc torqueAxisWorld(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config);

    double companionMainInertia(PhysicsBodyView self, PhysicsBodyView companion, DynamicMotorConfig config);
}
