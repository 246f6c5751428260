/*
 * Wraps a Sable generic joint handle so callers can drive motors, set limits, lock axes, toggle
 * contacts and read impulses using the mod's own ConstraintAxis values. Every call first checks
 * the base class's sessionActive() and does nothing while it is false, so the native joint is not
 * touched once its session is over; impulse reads then return zero vectors instead.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;

import java.util.Set;

import org.joml.Vector3d;

final class SableGenericConstraintHandle extends SableConstraintHandle {
    SableGenericConstraintHandle(GenericConstraintHandle delegate, SablePhysicsSessionGuard sessionGuard) {
        super(delegate, sessionGuard);
    }

    void setMotor(
        ConstraintAxis axis,
        double target,
        double stiffness,
        double damping,
        boolean hasMaxForce,
        double maxForce
    ) {
        if (!sessionActive()) {
            return;
        }
        // Target, stiffness, damping and the optional force cap pass through unchanged; only the
        // axis is translated.
        delegate().setMotor(mapAxis(axis), target, stiffness, damping, hasMaxForce, maxForce);
    }

    void setLimit(ConstraintAxis axis, double min, double max) {
        if (!sessionActive()) {
            return;
        }
        delegate().setLimit(mapAxis(axis), min, max);
    }

    void lockAxes(Set<ConstraintAxis> axes) {
        if (!sessionActive()) {
            return;
        }
        // Each axis is translated through mapAxis into an array; an empty set yields an empty
        // array, and a Set cannot carry the same axis twice.
        ConstraintJointAxis[] mapped = axes.stream()
            .map(SableGenericConstraintHandle::mapAxis)
            .toArray(ConstraintJointAxis[]::new);
        delegate().lockAxes(mapped);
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
            // Zeroing the caller's vectors makes an inactive handle report no joint impulse
            // instead of whatever the vectors held before.
            linearImpulse.zero();
            angularImpulse.zero();
            return;
        }
        delegate().getJointImpulses(linearImpulse, angularImpulse);
    }

    GenericConstraintHandle delegate() {
        // The cast relies on nativeHandle() returning the GenericConstraintHandle passed to the
        // constructor.
        return (GenericConstraintHandle) nativeHandle();
    }

    static ConstraintJointAxis mapAxis(ConstraintAxis axis) {
        // One-to-one translation by name; this switch expression has no default, so it compiles
        // only while it lists every ConstraintAxis constant.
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
