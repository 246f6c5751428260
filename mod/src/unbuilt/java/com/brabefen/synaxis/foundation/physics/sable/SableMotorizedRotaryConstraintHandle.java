/*
 * Adapts a Sable rotary constraint handle to the Synaxis motorized rotary interface by forwarding
 * every call to the wrapped handle. The rotary joint is driven only on Sable's default axis, so
 * callers give just an angle instead of choosing an axis.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.MotorizedRotaryConstraintHandle;

import dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintHandle;

import org.joml.Vector3d;

public final class SableMotorizedRotaryConstraintHandle extends SableConstraintHandle implements MotorizedRotaryConstraintHandle {
    public SableMotorizedRotaryConstraintHandle(RotaryConstraintHandle delegate) {
        super(delegate);
    }

    @Override
    public void setTargetAngle(
            double angle,
            double stiffness,
            double damping,
            boolean hasMaxForce,
            double maxForce
    ) {
        // The angle becomes the motor target on RotaryConstraintHandle.DEFAULT_AXIS, and the
        // remaining arguments pass through unchanged.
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
    public void setContactsEnabled(boolean enabled) {
        delegate().setContactsEnabled(enabled);
    }

    @Override
    public void getJointImpulses(Vector3d linearImpulse, Vector3d angularImpulse) {
        delegate().getJointImpulses(linearImpulse, angularImpulse);
    }

    /**
     * The cast holds because the constructor accepts only a RotaryConstraintHandle.
     */
    @Override
    RotaryConstraintHandle delegate() {
        return (RotaryConstraintHandle) super.delegate();
    }
}
