// Stand-in for Sable's dev.ryanhcode.sable.api.physics.PhysicsPipeline: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * The bodies and constraints of one level. A null body in addConstraint stands for the static
 * world.
 */
public interface PhysicsPipeline {
    <T extends PhysicsConstraintHandle> T addConstraint(@Nullable PhysicsPipelineBody bodyA,
                                                        @Nullable PhysicsPipelineBody bodyB,
                                                        PhysicsConstraintConfiguration<T> configuration);

    /** The constraints still alive, oldest first. */
    List<PhysicsConstraintHandle> getConstraints();

    /** Puts the body's rotation point at the position, with the orientation. */
    void teleport(PhysicsPipelineBody body, Vector3dc position, Quaterniondc orientation);

    void resetVelocity(PhysicsPipelineBody body);

    void wakeUp(PhysicsPipelineBody body);

    /** The rigid body of a body in this pipeline, or null when it is not in it. */
    @Nullable
    RigidBodyHandle getHandle(PhysicsPipelineBody body);
}
