// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint.generic;

import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;

import java.util.Set;

/** A six-axis joint whose motors, limits and locks can be changed while it lives. */
public interface GenericConstraintHandle extends PhysicsConstraintHandle {
    void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce);

    void setLimit(ConstraintJointAxis axis, double min, double max);

    void lockAxes(ConstraintJointAxis... axes);

    Set<ConstraintJointAxis> lockedAxes();
}
