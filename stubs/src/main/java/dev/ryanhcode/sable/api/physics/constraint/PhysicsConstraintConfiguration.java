// Stand-in for Sable's dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics.constraint;

/**
 * The description of a constraint to create. The type parameter is the kind of handle that
 * PhysicsPipeline.addConstraint returns for it.
 */
public interface PhysicsConstraintConfiguration<T extends PhysicsConstraintHandle> {
}
