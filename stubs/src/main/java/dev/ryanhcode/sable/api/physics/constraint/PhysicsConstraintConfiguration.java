// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

public class PhysicsConstraintConfiguration {
}
