/*
 * Exposes a swivel bearing as two outputs and no inputs: its angle in radians and whether it is
 * assembled.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class SwivelBearingPlantPort extends AbstractSimulatedPlantPort<SwivelBearingBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/simulated_swivel_bearing");
    /**
     * No input ports are declared, which matches the base class dropping every applyInput call.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output("angle", SignalType.REAL),
                    PortDef.output("assembled", SignalType.BOOLEAN)
            )
    );

    /**
     * The base constructor throws if blockEntity is not a SwivelBearingBlockEntity.
     */
    public SwivelBearingPlantPort(BlockEntity blockEntity, EndpointId endpointId, String givenName) {
        super(blockEntity, SwivelBearingBlockEntity.class, endpointId, givenName);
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
        return switch (outputPortId) {
            // Simulated exposes an angle in degrees.
            case "angle" -> new SignalValue.Real(Math.toRadians(blockEntity.getTargetAngleDegrees()));
            // Assembly state is read live from the block entity on each call.
            case "assembled" -> new SignalValue.Bool(blockEntity.isAssembled());
            // Unknown port ids return null.
            default -> null;
        };
    }
}
