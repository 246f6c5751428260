// Stand-in for Sable's dev.ryanhcode.sable.physics.impl.rapier.constraint.RapierGenericConstraintHandle: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.physics.impl.rapier.constraint;

import dev.ryanhcode.sable.api.physics.PhysicsPipelineBody;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipeline;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/** A generic six-axis joint; motors, limits and locked axes are kept per axis. */
public class RapierGenericConstraintHandle extends RapierConstraintHandle
        implements GenericConstraintHandle, dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle {
    private final EnumSet<ConstraintJointAxis> lockedAxes = EnumSet.noneOf(ConstraintJointAxis.class);
    private final EnumMap<ConstraintJointAxis, JointMotor> motors = new EnumMap<>(ConstraintJointAxis.class);
    private final EnumMap<ConstraintJointAxis, JointLimit> limits = new EnumMap<>(ConstraintJointAxis.class);

    public RapierGenericConstraintHandle(RapierPhysicsPipeline pipeline, long sceneHandle, long handle,
                                         PhysicsPipelineBody bodyA, PhysicsPipelineBody bodyB,
                                         PhysicsConstraintConfiguration<?> configuration,
                                         Collection<ConstraintJointAxis> initiallyLocked) {
        super(pipeline, sceneHandle, handle, bodyA, bodyB, configuration);
        if (initiallyLocked != null) {
            lockedAxes.addAll(initiallyLocked);
        }
    }

    @Override
    public void setMotor(ConstraintJointAxis axis, double target, double stiffness, double damping, boolean hasMaxForce, double maxForce) {
        if (isValid()) {
            motors.put(axis, new JointMotor(target, stiffness, damping, hasMaxForce, maxForce));
        }
    }

    @Override
    public void setLimit(ConstraintJointAxis axis, double min, double max) {
        if (isValid()) {
            limits.put(axis, new JointLimit(min, max));
        }
    }

    @Override
    public void lockAxes(ConstraintJointAxis... axes) {
        if (isValid() && axes != null) {
            Collections.addAll(lockedAxes, axes);
        }
    }

    @Override
    public Set<ConstraintJointAxis> lockedAxes() {
        return Collections.unmodifiableSet(lockedAxes);
    }

    public Map<ConstraintJointAxis, JointMotor> motors() {
        return Collections.unmodifiableMap(motors);
    }

    public Map<ConstraintJointAxis, JointLimit> limits() {
        return Collections.unmodifiableMap(limits);
    }
}
