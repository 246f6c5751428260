// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

/** A hinge whose single free axis can be driven by a motor. */
public interface RotaryConstraintHandle extends PhysicsConstraintHandle {
    /** The free axis of the hinge, in the joint frame. */
    ConstraintJointAxis DEFAULT_AXIS = ConstraintJointAxis.ANGULAR_X;

    void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce);
}
