/*
 * Adapts a compact flap block entity to the signal system as a plant with two real-valued inputs,
 * angle and tilt, and two real-valued outputs that report the entity's current angle and tilt.
 * Game-tick inputs go through applyInput to the entity's setters. Physics-substep inputs go
 * through writePhysicsInput, which passes a sequence number to separate write methods on the
 * entity. Both read paths share one lookup, so either domain reads the same entity state. The port
 * holds no state of its own beyond the entity and endpoint id it was built with.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.flap.CompactFlapBlockEntity;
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

public final class CompactFlapPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/compact_flap");
    /**
     * Input names here must match the case labels in applyInput and writePhysicsInput, and output
     * names the labels in readPhysicsOutput. A port renamed in only one place is silently ignored
     * on write or reads back as null.
     */
    public static final ComponentSchema SCHEMA =
        ComponentSchema.of(
            List.of(
                PortDef.input("angle", SignalType.REAL),
                PortDef.input("tilt", SignalType.REAL)
            ),
            List.of(
                PortDef.output("current_angle", SignalType.REAL),
                PortDef.output("current_tilt", SignalType.REAL)
            )
        );

    private final CompactFlapBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * Both arguments are required, and a null in either fails at construction with
     * IllegalArgumentException.
     */
    public CompactFlapPlantPort(CompactFlapBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Compact flap plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Compact flap plant port requires an endpoint id");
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
        // While the entity has no level, the address falls back to the overworld dimension at the
        // entity's block position and carries no body id. Once a level is set, the address also
        // carries the entity's physics body id.
        var level = blockEntity.getLevel();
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
        // The game tick and both the read-only and control physics substeps are accepted, and
        // every other domain is reported unsupported.
        return domain == ExecutionDomain.GAME_TICK
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
            || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // Non-real values, a null port and a blank port are dropped without error. The pattern
        // match also binds the double used below, and an unknown port name falls through to the
        // empty default.
        if (!(value instanceof SignalValue.Real(double real)) || port == null || port.isBlank()) {
            return;
        }
        switch (port) {
            case "angle" -> blockEntity.setAngle(real);
            case "tilt" -> blockEntity.setTilt(real);
            default -> {
            }
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads reuse the physics read path, so both domains see identical outputs.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        // This applies the same filtering as applyInput, and the sequence is handed to the entity
        // unchanged alongside the value.
        if (!(value instanceof SignalValue.Real(double real)) || port == null || port.isBlank()) {
            return;
        }
        switch (port) {
            case "angle" -> blockEntity.writePhysicsAngle(real, sequence);
            case "tilt" -> blockEntity.writePhysicsTilt(real, sequence);
            default -> {
            }
        }
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // A null, blank or unknown port returns null rather than a default value, so callers must
        // handle null. Each call builds a fresh Real from the entity's current angle or tilt.
        if (port == null || port.isBlank()) {
            return null;
        }
        return switch (port) {
            case "current_angle" -> new SignalValue.Real(blockEntity.angle());
            case "current_tilt" -> new SignalValue.Real(blockEntity.tilt());
            default -> null;
        };
    }
}
