// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

public class RotaryConstraintConfiguration {
}
