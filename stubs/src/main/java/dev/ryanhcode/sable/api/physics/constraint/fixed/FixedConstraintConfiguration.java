// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.fixed.FixedConstraintConfiguration, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint.fixed;

public class FixedConstraintConfiguration {
}
