/*
 * Handle to a generic constraint that adds a motor target per axis, a switch for contacts between
 * the joined bodies, and a query that writes joint impulses into vectors the caller supplies.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import org.joml.Vector3d;

public interface MotorizedGenericConstraintHandle extends ConstraintHandle {
    void setMotor(
            ConstraintAxis axis,
            double targetPosition,
            double targetVelocity,
            double maxForce,
            boolean useAsSpring,
            double springStiffnessRatio
    );

    void setContactsEnabled(boolean enabled);

    void getJointImpulses(Vector3d outLinear, Vector3d outAngular);
}
