// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

public class PhysicsConstraintHandle {
}
