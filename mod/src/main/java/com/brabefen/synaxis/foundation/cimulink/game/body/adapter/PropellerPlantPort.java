/*
 * Exposes a propeller block entity as a plant with one REAL input, target_speed, and four outputs,
 * usable from the game tick and both physics substep domains. Game-thread writes go to
 * setTargetSpeed, physics writes go to writePhysicsTargetSpeed together with their sequence
 * number, and both kinds of output read share one mapping from port name to block entity getters.
 * Writes with a non-REAL value, a blank name or an unknown name are ignored without error.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.content.blocks.propeller.PropellerBlockEntity;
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

public final class PropellerPlantPort implements GameThreadPlantPort, PhysicsSafePlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/propeller");
    /**
     * These port names must match the string cases in applyInput, writePhysicsInput and
     * readPhysicsOutput; renaming one without the others makes that port read null or ignore
     * writes without error.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(PortDef.input("target_speed", SignalType.REAL)),
            List.of(
                    PortDef.output("current_speed", SignalType.REAL),
                    PortDef.output("attached", SignalType.BOOLEAN),
                    PortDef.output("thrust_ratio", SignalType.REAL),
                    PortDef.output("torque_ratio", SignalType.REAL)
            )
    );

    private final PropellerBlockEntity blockEntity;
    private final EndpointId endpointId;

    /**
     * A null argument is rejected at construction rather than surfacing later during use.
     */
    public PropellerPlantPort(PropellerBlockEntity blockEntity, EndpointId endpointId) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Propeller plant port requires a block entity");
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Propeller plant port requires an endpoint id");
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
        // With no level yet, the address falls back to the overworld at the block position and
        // carries no body id; once a level is present the physics body id is attached.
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
        // A null domain matches none of these and is reported as unsupported.
        return domain == ExecutionDomain.GAME_TICK
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_READONLY
                || domain == ExecutionDomain.PHYSICS_SUBSTEP_CONTROL;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        // The pattern both checks the type and binds the number, so a Bool or any other signal
        // value is dropped here.
        if (!(value instanceof SignalValue.Real(double real)) || port == null || port.isBlank()) {
            return;
        }
        if ("target_speed".equals(port)) {
            blockEntity.setTargetSpeed(real);
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        // Game-tick reads use the same mapping as physics reads, so readers in every domain get
        // values from the same getters.
        return readPhysicsOutput(port);
    }

    @Override
    public void writePhysicsInput(String port, SignalValue value, long sequence) {
        if (!(value instanceof SignalValue.Real(double real)) || port == null || port.isBlank()) {
            return;
        }
        if ("target_speed".equals(port)) {
            // The sequence number is handed to the block entity unchanged.
            blockEntity.writePhysicsTargetSpeed(real, sequence);
        }
    }

    @Override
    public SignalValue readPhysicsOutput(String port) {
        // Null, blank and unknown port names all return null rather than throwing.
        if (port == null || port.isBlank()) {
            return null;
        }
        return switch (port) {
            case "current_speed" -> new SignalValue.Real(blockEntity.targetSpeed());
            case "attached" -> new SignalValue.Bool(blockEntity.hasAttachedBlade());
            case "thrust_ratio" -> new SignalValue.Real(blockEntity.attachedBladeThrustRatio());
            case "torque_ratio" -> new SignalValue.Real(blockEntity.attachedBladeTorqueRatio());
            default -> null;
        };
    }
}
