/*
 * Adapts a kinetic resistor block entity to the plant-port interfaces, exposing a single Real
 * ratio input and three Real outputs: source speed, applied ratio and output speed. Game-tick
 * writes go to setPlantRatio, and physics-substep writes go to writePhysicsRatio with the sequence
 * number. readOutput delegates to readPhysicsOutput, which takes one plant sample per call and
 * maps the requested name onto it. The port holds only the block entity and endpoint id.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.kinetic.resistor.KineticResistorBlockEntity;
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

public final class KineticResistorPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/kinetic_resistor");
    /**
     * Ratio is the only input, so both write paths test for that one name instead of switching.
     * The output names must match the cases in readPhysicsOutput.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("ratio", SignalType.REAL)
            ),
            List.of(
                    PortDef.output("source_speed", SignalType.REAL),
                    PortDef.output("applied_ratio", SignalType.REAL),
                    PortDef.output("output_speed", SignalType.REAL)
            )
    );

    private final KineticResistorBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * Null arguments throw IllegalArgumentException, so the fields are never null afterwards.
     */
    public KineticResistorPlantPort(KineticResistorBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Kinetic resistor plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Kinetic resistor plant port requires an endpoint id");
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
        // Before a level is assigned, the address is the overworld position without a body id.
        // Afterwards it includes the physics body id.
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
        // Accepts game tick and both physics substep domains.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Calling equals on the constant handles a null port without a separate check. Any other
        // name, blank included, returns early. Null or non-Real values then fail the instanceof
        // test and are ignored.
        if (!"ratio".equals(port)) {
            return;
        }
        if (value instanceof SignalValue.Real(double ratio)) {
            blockEntity.setPlantRatio(ratio);
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        // Both domains read through the same sample path.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // Uses the same name and type filtering as applyInput, but writes through
        // writePhysicsRatio with the sequence passed unchanged.
        if (!"ratio".equals(port)) {
            return;
        }
        if (value instanceof SignalValue.Real(double ratio)) {
            blockEntity.writePhysicsRatio(ratio, sequence);
        }
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        if (port == null || port.isBlank()) {
            return null;
        }
        // The sample is taken once, before the name is matched. The output applied_ratio is backed
        // by the sample's ratio field.
        KineticResistorBlockEntity.PlantSample sample = blockEntity.readPlantSample();
        return switch (port) {
            case "source_speed" -> new SignalValue.Real(sample.sourceSpeed());
            case "applied_ratio" -> new SignalValue.Real(sample.ratio());
            case "output_speed" -> new SignalValue.Real(sample.outputSpeed());
            default -> null;
        };
    }
}
