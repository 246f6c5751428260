/*
 * Defines the IMU component type, which has no inputs and six outputs. On each step it resolves
 * the configured owner endpoint through the context services, reads that owner's physics snapshot,
 * and derives rotation, velocities, positions and angular velocity. It stores the result in
 * InertiaMeasurementUnitMemory and then writes it out. Every vector is cleaned of non-finite
 * values before storage.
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
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import java.util.List;

import net.minecraft.core.BlockPos;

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
     * The input list is empty, so the outputs depend only on the physics state looked up during
     * step.
     */
    private static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output(ROTATION.name(), SignalType.QUATERNION),
                    PortDef.output(VELOCITY.name(), SignalType.VEC3),
                    PortDef.output(POSITION.name(), SignalType.VEC3),
                    PortDef.output(POSITION_COM.name(), SignalType.VEC3),
                    PortDef.output(VELOCITY_COM.name(), SignalType.VEC3),
                    PortDef.output(OMEGA.name(), SignalType.VEC3)
            )
    );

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
    public void step(
            EvalContext ctx,
            ComponentConfig config,
            ComponentMemory memory,
            SignalReader in,
            SignalWriter out
    ) {
        // A config of the wrong type falls back to DEFAULT, which has no owner and so produces the
        // no-physics sample. A memory of the wrong type throws instead.
        InertiaMeasurementUnitConfig imu = config(config);
        InertiaMeasurementUnitMemory state = memory(memory);
        // Sampling must run before writeTo, otherwise the outputs carry the previous step's
        // values.
        sample(ctx, imu, state);
        state.writeTo(out);
    }

    private static void sample(
            EvalContext ctx,
            InertiaMeasurementUnitConfig config,
            InertiaMeasurementUnitMemory memory
    ) {
        EndpointId owner = config.ownerEndpointId();
        // With no owner, no record is looked up and the position falls back to the origin.
        PlantRecord record = owner == null ? null : (PlantRecord) ctx.services().record(owner).orElse(null);
        // The block centre in model coordinates serves as the sensor's location on the body.
        Vector3d modelPosition = blockCenter(record);
        PhysicsSnapshot physics = owner == null ? PhysicsSnapshot.EMPTY : ctx.services().selfPhysics(owner);
        // Without physics there is no world transform, so both position and centre of mass report
        // the model-space block centre. Rotation is the identity and all velocities are zero.
        if (physics.isEmpty()) {
            memory.sample(
                    quaternion(new Quaterniond()),
                    vec3(new Vector3d()),
                    vec3(modelPosition),
                    vec3(modelPosition),
                    vec3(new Vector3d()),
                    vec3(new Vector3d())
            );
            return;
        }

        Vector3d positionWorld = physics.modelToWorldPosition(modelPosition, new Vector3d());
        Vector3d positionCenterOfMass = new Vector3d(physics.positionWorld());
        Vector3d velocityCenterOfMass = new Vector3d(physics.velocity());
        Vector3d omega = new Vector3d(physics.omega());
        // The lever arm runs from the centre of mass to the sensor, in world space.
        Vector3d radiusWorld = new Vector3d(positionWorld).sub(positionCenterOfMass);
        // Uses the rigid-body rule v = v_com + ω × r. For example, ω = (0,0,1), r = (1,0,0) and
        // v_com = (2,0,0) give ω × r = (0,1,0), so v = (2,1,0).
        Vector3d velocity = new Vector3d(omega).cross(radiusWorld).add(velocityCenterOfMass);
        // Only the three velocity vectors are rotated into the body frame. Positions and the
        // orientation output stay in world terms.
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
                vec3(omega)
        );
    }

    private static Vector3d blockCenter(PlantRecord record) {
        if (record == null) {
            return new Vector3d();
        }
        BlockPos pos = record.address().pos();
        // Adds 0.5 on each axis to reach the block centre, so pos (3, 64, -2) becomes (3.5, 64.5,
        // -1.5).
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private static SignalValue.Vec3 vec3(Vector3dc value) {
        if (value == null) {
            return new SignalValue.Vec3(0.0, 0.0, 0.0);
        }
        // NaN or infinite components become 0, for example (NaN, 1, ∞) gives (0, 1, 0).
        return new SignalValue.Vec3(finite(value.x()), finite(value.y()), finite(value.z()));
    }

    private static Vector3d worldToLocal(PhysicsSnapshot physics, Vector3dc value) {
        if (physics == null || value == null) {
            return new Vector3d();
        }
        // The conjugate undoes the orientation's rotation when the orientation is a unit
        // quaternion, mapping world vectors into body axes.
        return new Quaterniond(physics.orientation()).conjugate().transform(value, new Vector3d());
    }

    private static SignalValue.Quaternion quaternion(Quaterniondc value) {
        if (value == null) {
            return new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
        }
        double x = finite(value.x());
        double y = finite(value.y());
        double z = finite(value.z());
        // A non-finite w falls back to 1 rather than 0, so a quaternion that is entirely
        // non-finite ends up as the identity.
        double w = finiteOr(value.w(), 1.0);
        double lengthSquared = x * x + y * y + z * z + w * w;
        // A near-zero quaternion is replaced by the identity. Other values pass through without
        // being normalized.
        if (lengthSquared < 1.0e-12) {
            return new SignalValue.Quaternion(0.0, 0.0, 0.0, 1.0);
        }
        return new SignalValue.Quaternion(x, y, z, w);
    }

    private static double finite(double value) {
        return finiteOr(value, 0.0);
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static InertiaMeasurementUnitConfig config(ComponentConfig config) {
        return config instanceof InertiaMeasurementUnitConfig imu ? imu : InertiaMeasurementUnitConfig.DEFAULT;
    }

    private static InertiaMeasurementUnitMemory memory(ComponentMemory memory) {
        if (memory instanceof InertiaMeasurementUnitMemory imuMemory) {
            return imuMemory;
        }
        throw new IllegalArgumentException("Expected InertiaMeasurementUnitMemory, got " + memory.getClass().getSimpleName());
    }
}
