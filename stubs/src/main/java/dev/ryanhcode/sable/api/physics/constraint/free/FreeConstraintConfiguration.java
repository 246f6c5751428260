// Stand-in for Sable: dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration, a plain placeholder written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint.free;

public class FreeConstraintConfiguration {
}
