/*
 * Wraps a Sable generic constraint handle so Synaxis code can drive it through its own
 * motorized-constraint interface. Each public method forwards straight to the wrapped handle, and
 * only setMotor does any work, translating the Synaxis axis into Sable's axis type through
 * mapAxis.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.MotorizedGenericConstraintHandle;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;

import org.joml.Vector3d;

public final class SableMotorizedGenericConstraintHandle extends SableConstraintHandle implements MotorizedGenericConstraintHandle {
    public SableMotorizedGenericConstraintHandle(GenericConstraintHandle delegate) {
        super(delegate);
    }

    @Override
    public void setMotor(
            ConstraintAxis axis,
            double target,
            double stiffness,
            double damping,
            boolean hasMaxForce,
            double maxForce
    ) {
        // Every argument except the axis reaches Sable unchanged, and no range checks are applied
        // here.
        delegate().setMotor(
                mapAxis(axis),
                target,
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
     * The cast holds because the one constructor accepts only a GenericConstraintHandle and passes
     * it up to the base class.
     */
    @Override
    GenericConstraintHandle delegate() {
        return (GenericConstraintHandle) super.delegate();
    }

    /**
     * Maps each axis to the Sable constant of the same name. Because this is an exhaustive switch
     * expression, adding a ConstraintAxis constant without a case fails to compile, and a null
     * axis throws NullPointerException.
     */
    static ConstraintJointAxis mapAxis(ConstraintAxis axis) {
        return switch (axis) {
            case LINEAR_X -> ConstraintJointAxis.LINEAR_X;
            case LINEAR_Y -> ConstraintJointAxis.LINEAR_Y;
            case LINEAR_Z -> ConstraintJointAxis.LINEAR_Z;
            case ANGULAR_X -> ConstraintJointAxis.ANGULAR_X;
            case ANGULAR_Y -> ConstraintJointAxis.ANGULAR_Y;
            case ANGULAR_Z -> ConstraintJointAxis.ANGULAR_Z;
        };
    }
}
