/*
 * Adapts a jet block entity to the plant-port interfaces, with three Real inputs for thrust and
 * two angles, and outputs for the current thrust, the current angles and whether vectoring is
 * enabled. Game-tick writes call the block entity's setters, and physics-substep writes call its
 * physics write methods together with the sequence number. Reads run the opposite way to the other
 * adapters: readOutput delegates to readPhysicsOutput. readPhysicsOutput queries one block-entity
 * getter per requested port instead of taking a sample.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.jet.JetBlockEntity;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PhysicsSafePlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

import net.minecraft.world.level.Level;

public final class JetPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/jet");
    /**
     * The horizontal and vertical inputs drive the angle setters, and the current_ outputs report
     * the matching getters. vectoring_enabled is the only boolean port.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("thrust", SignalType.REAL),
                    PortDef.input("horizontal", SignalType.REAL),
                    PortDef.input("vertical", SignalType.REAL)
            ),
    List.of(
            PortDef.output("current_thrust", SignalType.REAL),
            PortDef.output("current_horizontal", SignalType.REAL),
            PortDef.output("current_vertical", SignalType.REAL),
            PortDef.output("vectoring_enabled", SignalType.BOOLEAN)
    )
    );

    private final JetBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * A null block entity or endpoint id throws IllegalArgumentException, which keeps the fields
     * non-null for every other method.
     */
    public JetPlantPort(JetBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Jet plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Jet plant port requires an endpoint id");
        }
        this.blockEntity = blockEntity;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        // A block entity without a level is addressed in the overworld with no body id. Otherwise
        // the physics body id is attached.
        Level level = blockEntity.getLevel();
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }
        return EndpointAddress.of(level, blockEntity.getBlockPos()).withBody(blockEntity.physicsBodyId());
    }

    @Override
    public String deviceName() {
        return blockEntity.deviceName();
    }

    @Override
    public ComponentTypeId componentType() {
        return TYPE;
    }

    @Override
    public ComponentSchema schema() {
        return SCHEMA;
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        // Game tick and both physics substep domains are accepted.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // The type test runs first and binds v. Any non-Real value, including null and Bool, is
        // dropped before the port name is examined, so none of the three inputs accepts a boolean.
        if (!(value instanceof SignalValue.Real(double v)) || port == null || port.isBlank()) {
            return;
        }
        switch (port) {
            case "thrust" -> blockEntity.setThrust(v);
            case "horizontal" -> blockEntity.setHorizontalAngle(v);
            case "vertical" -> blockEntity.setVerticalAngle(v);
            default -> {
            }
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads go through the physics read path, so both domains report the same
        // getters.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Uses the same filtering as applyInput but calls the physics write methods, passing the
        // sequence through unchanged.
        if (!(value instanceof SignalValue.Real(double v)) || port == null || port.isBlank()) {
            return;
        }
        switch (port) {
            case "thrust" -> blockEntity.writePhysicsThrust(v, sequence);
            case "horizontal" -> blockEntity.writePhysicsHorizontalAngle(v, sequence);
            case "vertical" -> blockEntity.writePhysicsVerticalAngle(v, sequence);
            default -> {
            }
        }
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // Null, blank and unknown names return null. Each known name calls exactly one getter, and
        // no sample object is shared across ports.
        if (port == null || port.isBlank()) {
            return null;
        }
        return switch (port) {
            case "current_thrust" -> new SignalValue.Real(blockEntity.thrust());
            case "current_horizontal" -> new SignalValue.Real(blockEntity.horizontalAngle());
            case "current_vertical" -> new SignalValue.Real(blockEntity.verticalAngle());
            case "vectoring_enabled" -> new SignalValue.Bool(blockEntity.vectoringEnabled());
            default -> null;
        };
    }
}
