/*
 * Samples the owner's physics snapshot on every step and publishes orientation, sensor-point
 * velocity, sensor position, centre-of-mass position, centre-of-mass velocity and angular velocity
 * on six output ports; it has no inputs. step resolves the config and memory, sample computes the
 * six values, and the memory stores them before writing them to the outputs. When the owner has no
 * physics, the outputs are the identity rotation, zero velocities, and the unconverted model
 * anchor for both positions. Every component is checked for being finite, so NaN or infinity
 * becomes 0, or 1 for the quaternion w.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class InertiaMeasurementUnitComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:imu");
    public static final OutputPort ROTATION = new OutputPort("rotation");
    public static final OutputPort VELOCITY = new OutputPort("velocity");
    public static final OutputPort POSITION = new OutputPort("position");
    public static final OutputPort POSITION_COM = new OutputPort("position_com");
    public static final OutputPort VELOCITY_COM = new OutputPort("velocity_com");
    public static final OutputPort OMEGA = new OutputPort("omega");
    /**
     * The input list is empty because every value comes from the execution owner's physics, never
     * from upstream signals.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output(ROTATION.name(), SignalType.QUATERNION),
                    PortDef.output(VELOCITY.name(), SignalType.VEC3),
                    PortDef.output(POSITION.name(), SignalType.VEC3),
                    PortDef.output(POSITION_COM.name(), SignalType.VEC3),
                    PortDef.output(VELOCITY_COM.name(), SignalType.VEC3),
                    PortDef.output(OMEGA.name(), SignalType.VEC3)));

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        return SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return InertiaMeasurementUnitConfig.DEFAULT;
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return new InertiaMeasurementUnitMemory();
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        return ComponentSemantics.temporal(SCHEMA);
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        final var imuConfig = config(config);
        final var imuMemory = memory(memory);
        // sample must run before writeTo so the ports carry this step's reading rather than the
        // one stored on the previous step.
        sample(ctx, imuConfig, imuMemory);
        imuMemory.writeTo(out);
    }

    private static void sample(EvalContext ctx, InertiaMeasurementUnitConfig config, InertiaMeasurementUnitMemory memory) {
        final var owner = resolveOwner(ctx);
        // Copied so that neither the world conversion nor the fallback output can alter the
        // owner's anchor vector.
        final var modelPosition = new Vector3d(owner.modelAnchor());
        final var physics = owner.physics();
        if (physics.isEmpty()) {
            // Without physics the anchor stays in model space and is reported as both the sensor
            // position and the centre of mass.
            memory.sample(
                    quaternion(new Quaterniond()),
                    vec3(new Vector3d()),
                    vec3(modelPosition),
                    vec3(modelPosition),
                    vec3(new Vector3d()),
                    vec3(new Vector3d()));
            return;
        }
        final var positionWorld = physics.modelToWorldPosition(modelPosition, new Vector3d());
        final var positionCenterOfMass = new Vector3d(physics.positionWorld());
        var velocityCenterOfMass = new Vector3d(physics.velocity());
        var omega = new Vector3d(physics.omega());
        // Lever arm from the centre of mass to the sensor point, both in world space.
        final var radiusWorld = new Vector3d(positionWorld).sub(positionCenterOfMass);
        // Rigid-body point velocity v = v_com + ω × r; for example ω=(0,0,1), r=(1,0,0) and
        // v_com=0 give ω × r = (0,1,0), so velocity is (0,1,0).
        var velocity = new Vector3d(omega).cross(radiusWorld).add(velocityCenterOfMass);
        // Only the three velocity-like vectors are rotated; the positions and the orientation stay
        // in world frame.
        if (config.transformToLocal()) {
            velocity = worldToLocal(physics, velocity);
            velocityCenterOfMass = worldToLocal(physics, velocityCenterOfMass);
            omega = worldToLocal(physics, omega);
        }
        memory.sample(
                quaternion(physics.orientation()),
                vec3(velocity),
                vec3(positionWorld),
                vec3(positionCenterOfMass),
                vec3(velocityCenterOfMass),
                vec3(omega));
    }

    /**
     * A context with no owner uses CimulinkExecutionOwner.EMPTY; an owner of any other type makes
     * the cast throw ClassCastException.
     */
    private static CimulinkExecutionOwner resolveOwner(EvalContext ctx) {
        return ctx.owner()
                .map(CimulinkExecutionOwner.class::cast)
                .orElse(CimulinkExecutionOwner.EMPTY);
    }

    private static SignalValue.Vec3 vec3(Vector3dc value) {
        if (value == null) {
            return new SignalValue.Vec3(0.0D, 0.0D, 0.0D);
        }
        return new SignalValue.Vec3(finite(value.x()), finite(value.y()), finite(value.z()));
    }

    private static Vector3d worldToLocal(PhysicsSnapshot physics, Vector3dc value) {
        if (physics == null || value == null) {
            return new Vector3d();
        }
        // The conjugate of a unit orientation quaternion is its inverse, so this rotates a
        // world-space vector into the body frame.
        return new Quaterniond(physics.orientation()).conjugate().transform(value, new Vector3d());
    }

    private static SignalValue.Quaternion quaternion(Quaterniondc value) {
        if (value == null) {
            return new SignalValue.Quaternion(0.0D, 0.0D, 0.0D, 1.0D);
        }
        final var x = finite(value.x());
        final var y = finite(value.y());
        final var z = finite(value.z());
        // w falls back to 1 rather than 0, so a quaternion whose components are all non-finite
        // becomes the identity (0,0,0,1).
        final var w = finiteOr(value.w(), 1.0D);
        final var lengthSquared = x * x + y * y + z * z + w * w;
        // A near-zero quaternion such as (0,0,0,0) cannot represent a rotation, so it is replaced
        // by the identity; every other quaternion is passed through without normalising.
        if (lengthSquared < 1.0e-12D) {
            return new SignalValue.Quaternion(0.0D, 0.0D, 0.0D, 1.0D);
        }
        return new SignalValue.Quaternion(x, y, z, w);
    }

    private static double finite(double value) {
        return finiteOr(value, 0.0D);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static InertiaMeasurementUnitConfig config(ComponentConfig config) {
        return config instanceof InertiaMeasurementUnitConfig imuConfig
                ? imuConfig
                : InertiaMeasurementUnitConfig.DEFAULT;
    }

    /**
     * A foreign config silently falls back to DEFAULT, but foreign memory throws, because there
     * would be no state to write.
     */
    private static InertiaMeasurementUnitMemory memory(ComponentMemory memory) {
        if (memory instanceof InertiaMeasurementUnitMemory imuMemory) {
            return imuMemory;
        }
        throw new IllegalArgumentException("Expected InertiaMeasurementUnitMemory, got "
                + memory.getClass().getSimpleName());
    }
}
