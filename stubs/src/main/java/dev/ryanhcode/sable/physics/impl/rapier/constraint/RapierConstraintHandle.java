// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

public class RapierConstraintHandle {
}
