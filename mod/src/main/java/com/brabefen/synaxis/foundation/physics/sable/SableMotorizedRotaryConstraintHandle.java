/*
 * Exposes a Sable rotary joint as a single motorized hinge: setTargetAngle drives the motor on
 * RotaryConstraintHandle.DEFAULT_AXIS toward an angle, while contact toggling and impulse reads
 * pass straight through. Every call is skipped while sessionActive() is false, and impulse reads
 * then zero both output vectors.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;

import org.joml.Vector3d;

final class SableMotorizedRotaryConstraintHandle extends SableConstraintHandle {
    SableMotorizedRotaryConstraintHandle(RotaryConstraintHandle delegate, SablePhysicsSessionGuard sessionGuard) {
        super(delegate, sessionGuard);
    }

    void setTargetAngle(double angle, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        if (!sessionActive()) {
            return;
        }
        // The angle becomes the motor target on the joint's default axis; stiffness, damping and
        // the optional force cap are forwarded unchanged.
        delegate().setMotor(
                RotaryConstraintHandle.DEFAULT_AXIS,
                angle,
                stiffness,
                damping,
                hasMaxForce,
                maxForce
        );
    }

    @Override
    void setContactsEnabled(boolean enabled) {
        if (!sessionActive()) {
            return;
        }
        delegate().setContactsEnabled(enabled);
    }

    void getJointImpulses(Vector3d linearImpulse, Vector3d angularImpulse) {
        if (!sessionActive()) {
            linearImpulse.zero();
            angularImpulse.zero();
            return;
        }
        delegate().getJointImpulses(linearImpulse, angularImpulse);
    }

    RotaryConstraintHandle delegate() {
        return (RotaryConstraintHandle) nativeHandle();
    }
}
