// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A constraint held by a {@link RapierPhysicsPipeline}. No native engine sits behind it: the scene
 * and handle ids are plain counters, and every setting is kept as it was last set.
 */
public class RapierConstraintHandle implements PhysicsConstraintHandle {
    private final RapierPhysicsPipeline pipeline;
    private final long sceneHandle;
    private final long handle;
    private final PhysicsPipelineBody bodyA;
    private final PhysicsPipelineBody bodyB;
    private final PhysicsConstraintConfiguration<?> configuration;
    private final Vector3d linearImpulse = new Vector3d();
    private final Vector3d angularImpulse = new Vector3d();
    /** A new constraint's bodies don't collide with each other until contacts are turned on. */
    private boolean contactsEnabled;
    private boolean valid = true;

    public RapierConstraintHandle(RapierPhysicsPipeline pipeline,
                                  long sceneHandle,
                                  long handle,
                                  @Nullable PhysicsPipelineBody bodyA,
                                  @Nullable PhysicsPipelineBody bodyB,
                                  PhysicsConstraintConfiguration<?> configuration) {
        this.pipeline = pipeline;
        this.sceneHandle = sceneHandle;
        this.handle = handle;
        this.bodyA = bodyA;
        this.bodyB = bodyB;
        this.configuration = configuration;
    }

    @Override
    public boolean isValid() {
        return valid;
    }

    @Override
    public void remove() {
        if (!valid) {
            return;
        }
        valid = false;
        pipeline.onConstraintRemoved(this);
    }

    /** Called by the pipeline when it drops the constraint itself (a body left it). */
    public void invalidate() {
        valid = false;
    }

    @Override
    public void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }

    @Override
    public boolean contactsEnabled() {
        return contactsEnabled;
    }

    @Override
    public PhysicsConstraintConfiguration<?> configuration() {
        return configuration;
    }

    @Override
    public void getJointImpulses(Vector3d linearImpulse, Vector3d angularImpulse) {
        linearImpulse.set(this.linearImpulse);
        angularImpulse.set(this.angularImpulse);
    }

    /** Records the impulses reported for the last step. */
    public void setJointImpulses(Vector3dc linearImpulse, Vector3dc angularImpulse) {
        this.linearImpulse.set(linearImpulse);
        this.angularImpulse.set(angularImpulse);
    }

    public long sceneHandle() {
        return sceneHandle;
    }

    public long handle() {
        return handle;
    }

    @Nullable
    public PhysicsPipelineBody bodyA() {
        return bodyA;
    }

    @Nullable
    public PhysicsPipelineBody bodyB() {
        return bodyB;
    }

    public boolean involves(PhysicsPipelineBody body) {
        return body != null && (body == bodyA || body == bodyB);
    }

    public RapierPhysicsPipeline pipeline() {
        return pipeline;
    }
}
