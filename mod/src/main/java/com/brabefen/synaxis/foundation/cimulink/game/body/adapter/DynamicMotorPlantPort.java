/*
 * Adapts a dynamic motor block entity to the plant-port interfaces so that a signal graph can
 * drive it and read it back. Inputs named in SCHEMA are routed by applyInput to setters on the
 * block entity. readOutput takes one live sample per call and maps the requested output name onto
 * a field of that sample. The physics-substep entry points delegate straight to the game-thread
 * ones, so both domains use the same setters and the same live sample. The port keeps no state
 * beyond the wrapped block entity and its endpoint id.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.motor.AbstractDynamicMotorBlockEntity;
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

public final class DynamicMotorPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/dynamic_motor");
    /**
     * applyInput and readOutput match on these exact names. Renaming a port here without changing
     * the switch cases makes writes to it silently ignored and reads of it return null.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("target", SignalType.REAL),
                    PortDef.input("torque", SignalType.REAL),
                    PortDef.input("lock", SignalType.BOOLEAN)
            ),
            List.of(
                    PortDef.output("angle", SignalType.REAL),
                    PortDef.output("speed", SignalType.REAL),
                    PortDef.output("connected", SignalType.BOOLEAN),
                    PortDef.output("locked", SignalType.BOOLEAN)
            )
    );

    private final AbstractDynamicMotorBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * Both arguments are required, and null for either throws IllegalArgumentException, so later
     * methods dereference the fields without checks.
     */
    public DynamicMotorPlantPort(AbstractDynamicMotorBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Dynamic motor plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Dynamic motor plant port requires an endpoint id");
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
        // Before the block entity has a level, the address falls back to the overworld at the same
        // block position and carries no body id. Once a level exists, the address also carries the
        // physics body id.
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
        // All three execution domains are accepted: game tick, read-only physics substep and
        // control physics substep.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // A null or blank port name, or a null value, is dropped without error.
        if (port == null || port.isBlank() || value == null) {
            return;
        }
        switch (port) {
            case "target" -> {
                // target and torque accept only Real values; a Bool sent to either is ignored
                // rather than converted.
                if (value instanceof SignalValue.Real(double target)) {
                    blockEntity.setTarget(target);
                }
            }
            case "torque" -> {
                if (value instanceof SignalValue.Real(double torque)) {
                    blockEntity.setOutputTorque(torque);
                }
            }
            case "lock" -> {
                // lock accepts Bool or Real through asBoolean. A null result means some other
                // signal type, and the current lock request is left unchanged.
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
        // The sample is read before the switch, so any non-blank name, even an unknown one, costs
        // a sample read before null is returned.
        AbstractDynamicMotorBlockEntity.DynamicMotorPlantSample sample = blockEntity.readLivePlantSample();
        return switch (port) {
            case "angle" -> new SignalValue.Real(sample.angle());
            case "speed" -> new SignalValue.Real(sample.speed());
            case "connected" -> new SignalValue.Bool(sample.connected());
            case "locked" -> new SignalValue.Bool(sample.locked());
            default -> null;
        };
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // The sequence argument is discarded, so physics writes land in the same setters as
        // game-tick writes.
        applyInput(port, value);
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        return readOutput(port);
    }

    /**
     * A Bool passes through unchanged. A Real counts as true only when strictly above 0.5, so 1.0
     * gives true while 0.5 and 0.0 give false. Any other signal type yields null, which callers
     * treat as "leave unchanged".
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
