/*
 * Adapts a hydraulic linear actuator block entity to the plant-port interfaces, with target and
 * lock inputs and outputs for distance, speed, connection and lock state. Game-tick writes through
 * applyInput go to the block entity's plain setters. Physics-substep writes through
 * writePhysicsInput go to separate physics write methods that also receive the caller's sequence
 * number. Both read paths share readOutput, which takes one live sample per call and picks the
 * requested field from it. The block entity and endpoint id are fixed at construction.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.slider.HydraulicLinearActuatorBlockEntity;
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

public final class HydraulicLinearActuatorPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/hydraulic_linear_actuator");
    /**
     * The output is named distance rather than angle, and there is no torque input. The names here
     * must match the switch cases in applyInput, writePhysicsInput and readOutput, or the port is
     * ignored or reads null.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("target", SignalType.REAL),
                    PortDef.input("lock", SignalType.BOOLEAN)
            ),
            List.of(
                    PortDef.output("distance", SignalType.REAL),
                    PortDef.output("speed", SignalType.REAL),
                    PortDef.output("connected", SignalType.BOOLEAN),
                    PortDef.output("locked", SignalType.BOOLEAN)
            )
    );

    private final HydraulicLinearActuatorBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * Rejects a null block entity or endpoint id with IllegalArgumentException, so no other method
     * needs to check either field.
     */
    public HydraulicLinearActuatorPlantPort(HydraulicLinearActuatorBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Hydraulic linear actuator plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Hydraulic linear actuator plant port requires an endpoint id");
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
        // With no level yet, the address uses the overworld and omits the body id. Otherwise it
        // adds the physics body id reported by the block entity.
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
        // Null or blank port names and null values are ignored.
        if (port == null || port.isBlank() || value == null) {
            return;
        }
        switch (port) {
            case "target" -> {
                // Only a Real value sets the target; a Bool on this port is dropped.
                if (value instanceof SignalValue.Real(double target)) {
                    blockEntity.setTarget(target);
                }
            }
            case "lock" -> {
                // A Bool is used as is, and a Real is thresholded by asBoolean. A null result
                // leaves the lock request untouched.
                Boolean lock = asBoolean(value);
                if (lock != null) {
                    blockEntity.setLockRequested(lock);
                }
            }
            default -> {}
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        if (port == null || port.isBlank()) {
            return null;
        }
        // One sample is taken per call, before the name is matched, so an unknown non-blank name
        // still reads a sample before returning null.
        HydraulicLinearActuatorBlockEntity.HydraulicLinearActuatorPlantSample sample = blockEntity.readLivePlantSample();
        return switch (port) {
            case "distance" -> new SignalValue.Real(sample.distance());
            case "speed" -> new SignalValue.Real(sample.speed());
            case "connected" -> new SignalValue.Bool(sample.connected());
            case "locked" -> new SignalValue.Bool(sample.locked());
            default -> null;
        };
    }

    /**
     * Applies the same name and type filtering as applyInput. Accepted values go to
     * writePhysicsTarget or writePhysicsLockRequest with the sequence passed through unchanged,
     * instead of the game-thread setters.
     */
    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        if (port == null || port.isBlank() || value == null) {
            return;
        }
        switch (port) {
            case "target" -> {
                if (value instanceof SignalValue.Real(double target)) {
                    blockEntity.writePhysicsTarget(target, sequence);
                }
            }
            case "lock" -> {
                Boolean lock = asBoolean(value);
                if (lock != null) {
                    blockEntity.writePhysicsLockRequest(lock, sequence);
                }
            }
            default -> {}
        }
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // Physics reads share the live sample used by game-tick reads.
        return readOutput(port);
    }

    /**
     * Bool is returned as is, and Real is true only above 0.5, so 0.7 gives true and 0.5 gives
     * false. Other types give null.
     */
    private static Boolean asBoolean(SignalValue value) {
        if (value instanceof SignalValue.Bool(boolean flag)) {
            return flag;
        }
        if (value instanceof SignalValue.Real(double number)) {
            return number > 0.5D;
        }
        return null;
    }
}
