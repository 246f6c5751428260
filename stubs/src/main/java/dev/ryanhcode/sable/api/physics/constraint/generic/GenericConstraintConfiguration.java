// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintConfiguration, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint.generic;

public class GenericConstraintConfiguration {
}
