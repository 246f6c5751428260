/*
 * Exposes a gimbal sensor's tilt as two real outputs, pitch and roll, and takes no inputs.
 * readOutput maps each port id in SCHEMA to a fresh reading from the block entity on every call,
 * and passes the angle values through unchanged.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class GimbalSensorPlantPort extends AbstractSimulatedPlantPort<GimbalSensorBlockEntity> {
    /**
     * TYPE and SCHEMA are shared constants; SimulatedPlantPortCompat creates this port for the
     * gimbal sensor block entity type.
     */
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/simulated_gimbal_sensor");
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output("pitch", SignalType.REAL),
                    PortDef.output("roll", SignalType.REAL)
            )
    );

    /**
     * The base constructor throws if blockEntity is not a GimbalSensorBlockEntity, so readOutput
     * can use the typed field without casting.
     */
    public GimbalSensorPlantPort(BlockEntity blockEntity, EndpointId endpointId, String givenName) {
        super(blockEntity, GimbalSensorBlockEntity.class, endpointId, givenName);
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
    public SignalValue readOutput(String outputPortId) {
        // Any id outside the schema returns null rather than throwing, so callers must check the
        // result.
        return switch (outputPortId) {
            // getZAngle is roll and getXAngle is pitch.
            case "pitch" -> new SignalValue.Real(blockEntity.getXAngle());
            case "roll" -> new SignalValue.Real(blockEntity.getZAngle());
            default -> null;
        };
    }

    private SignalValue.Real redstone(Direction side) {
        return new SignalValue.Real(blockEntity.getPower(side));
    }
}
