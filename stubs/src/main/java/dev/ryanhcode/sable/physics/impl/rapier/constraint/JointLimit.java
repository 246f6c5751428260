// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.constraint.JointLimit: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

/** The limits last given to one joint axis. */
public record JointLimit(double min, double max) {
}
