/*
 * Adapts a Create speedometer block entity into a read-only Plant port that runs only on the game
 * tick. The schema declares no inputs and five outputs. Each readOutput call reads the live gauge
 * fields by port name, so values are current at read time and nothing is cached. The address comes
 * from the block entity's level and position, plus the physics body at that position.
 */
package com.brabefen.synaxis.compat.create;

import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Speedometer-backed Plant.
 * <p>
 * Exposes Create's gauge speed and dial state as output signals.
 *
 * @see com.brabefen.synaxis.compat.create.SpeedControllerPlantPort
 */
public final class SpeedGaugePlantPort implements GameThreadPlantPort {

    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/create_speedometer");
    /**
     * Output names here must match the switch cases in readOutput; a schema port with no case
     * reads as null.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(),
            List.of(
                    PortDef.output("speed", SignalType.REAL),
                    PortDef.output("abs_speed", SignalType.REAL),
                    PortDef.output("dial_target", SignalType.REAL),
                    PortDef.output("dial_state", SignalType.REAL),
                    PortDef.output("overstressed", SignalType.BOOLEAN)
            )
    );

    private final SpeedGaugeBlockEntity blockEntity;
    private final EndpointId endpointId;
    private final String name;

    public SpeedGaugePlantPort(BlockEntity blockEntity, EndpointId endpointId, String givenName) {
        // A block entity of any other type fails the cast; its class is logged and the failure is
        // rethrown as a RuntimeException.
        try {
            this.blockEntity = (SpeedGaugeBlockEntity) blockEntity;
        } catch (Exception e) {
            Synaxis.LOGGER.error("Expected Speedometer BlockEntity in SpeedGaugePlantPort constructor, got {}", blockEntity.getClass());
            throw new RuntimeException(e);
        }
        // The endpoint id is required, but the given name is optional.
        if (endpointId == null) {
            throw new IllegalArgumentException("Speedometer plant port requires an endpoint id");
        }
        this.endpointId = endpointId;
        // A null or blank name such as "  " falls back to "Speedometer".
        this.name = givenName == null || givenName.isBlank() ? "Speedometer" : givenName;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        Level level = blockEntity.getLevel();
        // Without a level, the address uses the overworld at the block's position and has no body
        // attached.
        if (level == null) return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        BlockPos position = blockEntity.getBlockPos();
        // Attaches the physics body found at this block's position in its own level.
        return EndpointAddress.of(level, position)
                .withBody(SynaxisPhysics.bodyAt(level, position));
    }

    @Override
    public String deviceName() {
        return name;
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
        // Game tick is the only domain accepted, because readOutput touches block entity state
        // directly.
        return domain == ExecutionDomain.GAME_TICK;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
    }

    @Override
    public SignalValue readOutput(String port) {
        // For example, a gauge at speed -32 reads speed -32.0 and abs_speed 32.0; the dial fields
        // are passed through unchanged.
        return switch (port) {
            case "speed" -> new SignalValue.Real(blockEntity.getSpeed());
            case "abs_speed" -> new SignalValue.Real(Math.abs(blockEntity.getSpeed()));
            case "dial_target" -> new SignalValue.Real(blockEntity.dialTarget);
            case "dial_state" -> new SignalValue.Real(blockEntity.dialState);
            case "overstressed" -> new SignalValue.Bool(blockEntity.isOverStressed());
            // An unknown port name returns null rather than throwing.
            default -> null;
        };
    }
}
