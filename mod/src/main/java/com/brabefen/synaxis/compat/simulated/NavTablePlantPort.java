/*
 * Exposes a navigation table's targeting state as five outputs and no inputs: whether a target
 * exists, the relative angle, the table's projected position, the target position and the distance
 * to it. Each call to readOutput queries the block entity again, so values track the table live.
 * Positions become Vec3 signals through the base class helper.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class NavTablePlantPort extends AbstractSimulatedPlantPort<NavTableBlockEntity> {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/simulated_navigation_table");
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output("has_target", SignalType.BOOLEAN),
                    PortDef.output("relative_angle", SignalType.REAL),
                    PortDef.output("self_position", SignalType.VEC3),
                    PortDef.output("target_position", SignalType.VEC3),
                    PortDef.output("distance", SignalType.REAL)
            )
    );

    public NavTablePlantPort(BlockEntity blockEntity, EndpointId endpointId, String givenName) {
        super(blockEntity, NavTableBlockEntity.class, endpointId, givenName);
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
            // has_target asks for the target with the false flag, while target_position below uses
            // true; a null result here reads as false.
            case "has_target" -> new SignalValue.Bool(blockEntity.getTargetPosition(false) != null);
            // getRelativeAngle returns degrees.
            case "relative_angle" -> new SignalValue.Real(Math.toRadians(blockEntity.getRelativeAngle()));
            case "self_position" -> vec(blockEntity.getProjectedSelfPos());
            // A null target position becomes the origin vector through vec, so read has_target
            // before trusting this value.
            case "target_position" -> vec(blockEntity.getTargetPosition(true));
            // The distance is passed through exactly as the block entity reports it.
            case "distance" -> new SignalValue.Real(blockEntity.distanceToTarget());
            // Unknown port ids return null.
            default -> null;
        };
    }

    private SignalValue.Real redstone(Direction side) {
        return new SignalValue.Real(blockEntity.getRedstoneStrength(side));
    }

    private double distance() {
        Vec3 target = blockEntity.getTargetPosition(true);
        return target == null ? -1.0 : blockEntity.getProjectedSelfPos().distanceTo(target);
    }
}
