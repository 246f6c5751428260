/*
 * Exposes a velocity sensor as a real velocity output and a Vec3 axis output, with no inputs. Each
 * call to readOutput queries the block entity again, so both values track the sensor live. The
 * axis is turned into a Vec3 signal through the base class helper.
 */
package com.brabefen.synaxis.compat.simulated;

import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

import java.util.List;

import net.minecraft.world.level.block.entity.BlockEntity;

public final class VelocitySensorPlantPort extends AbstractSimulatedPlantPort<VelocitySensorBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/simulated_velocity_sensor");
    /**
     * Declares only outputs, which matches the base class dropping every applyInput call.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output("velocity", SignalType.REAL),
                    PortDef.output("axis", SignalType.VEC3)
            )
    );

    /**
     * The base constructor throws if blockEntity is not a VelocitySensorBlockEntity.
     */
    public VelocitySensorPlantPort(BlockEntity blockEntity, EndpointId endpointId, String givenName) {
        super(blockEntity, VelocitySensorBlockEntity.class, endpointId, givenName);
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
            // The adjusted velocity is passed through without any unit conversion, unlike the
            // angle outputs of the other ports.
            case "velocity" -> new SignalValue.Real(blockEntity.getAdjustedVelocity());
            // The axis is the sensor's current normal, converted to a Vec3 signal.
            case "axis" -> vec(blockEntity.getCurrentNormal());
            // Unknown port ids return null.
            default -> null;
        };
    }

    private int maxVelocity() {
        ScrollValueBehaviour value = blockEntity.getMaxSpeed();
        return value == null ? 0 : value.getValue();
    }
}
