// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierRotaryConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** A hinge; the motor settings are kept per axis (normally only the free one). */
public class RapierRotaryConstraintHandle extends RapierConstraintHandle
        implements RotaryConstraintHandle, dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintHandle {
    private final EnumMap<ConstraintJointAxis, JointMotor> motors = new EnumMap<>(ConstraintJointAxis.class);

    public RapierRotaryConstraintHandle(RapierPhysicsPipeline pipeline, long sceneHandle, long handle,
                                        PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB,
                                        PhysicsConstraintConfiguration<?> configuration) {
        super(pipeline, sceneHandle, handle, bodyA, bodyB, configuration);
    }

    @Override
    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        if (isValid()) {
            motors.put(axis, new JointMotor(target, stiffness, damping, hasMaxForce, maxForce));
        }
    }

    public Map<ConstraintJointAxis, JointMotor> motors() {
        return Collections.unmodifiableMap(motors);
    }
}
