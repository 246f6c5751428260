// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

/** The six degrees of freedom of a joint, in the joint frame. */
public enum ConstraintJointAxis {
    LINEAR_X,
    LINEAR_Y,
    LINEAR_Z,
    ANGULAR_X,
    ANGULAR_Y,
    ANGULAR_Z;

    public boolean isLinear() {
        return ordinal() < 3;
    }

    public boolean isAngular() {
        return !isLinear();
    }
}
