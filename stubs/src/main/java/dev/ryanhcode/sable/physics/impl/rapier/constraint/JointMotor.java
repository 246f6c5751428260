// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.constraint.JointMotor: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

/** The motor settings last given to one joint axis. */
public record JointMotor(double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
}
