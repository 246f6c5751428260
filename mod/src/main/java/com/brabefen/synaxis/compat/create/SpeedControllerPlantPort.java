/*
 * Lets a circuit drive a Create rotation speed controller, by wrapping its block entity as a
 * game-thread plant port. A real value on the one input is written into the controller's target
 * speed setting. The one output reads that same setting back. The port's address comes from the
 * block entity's level and position, plus the physics body found at that spot.
 */
package com.brabefen.synaxis.compat.create;

import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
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

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SpeedControllerPlantPort implements GameThreadPlantPort {
    public static final ComponentTypeId TYPE = ComponentTypeId.of("synaxis:plant/create_speed_controller");
    /**
     * Port names here must match the literal strings compared in applyInput and readOutput, or
     * values are silently dropped on write and read back as 0.
     */
    public static final ComponentSchema SCHEMA = ComponentSchema.of(
            List.of(
                    PortDef.input("target_speed", SignalType.REAL)
            ),
            List.of(
                    PortDef.output("current_speed", SignalType.REAL)
            )
    );

    private final SpeedControllerBlockEntity blockEntity;
    private final EndpointId endpointId;
    private final String name;

    public SpeedControllerPlantPort(BlockEntity blockEntity, EndpointId endpointId, String name) {
        try{
            // Casting through Object means a block entity of another type fails with
            // ClassCastException here. That is caught, logged with the actual class, and rethrown
            // wrapped, so no port is ever built around the wrong block entity.
            this.blockEntity = (SpeedControllerBlockEntity)(Object)blockEntity;
        } catch(Exception e){
            Synaxis.LOGGER.error("Expected Speed Controller BlockEntity in SpeedControllerPlantPort constructor!, got {}", blockEntity.getClass());
            throw new RuntimeException(e);
        }
        this.name = name;
        this.endpointId = endpointId;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        var level = blockEntity.getLevel();
        // With no level attached yet, the address falls back to the Overworld at the stored
        // position, and no physics body lookup is attempted.
        if(level == null){
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }
        var pos = blockEntity.getBlockPos();
        return EndpointAddress.of(level, pos)
                .withBody(SynaxisPhysics.bodyAt(level, pos));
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
        // The port only accepts game-tick execution, because it reads and writes block entity
        // state directly.
        return domain == ExecutionDomain.GAME_TICK;
    }

    @Override
    public void applyInput(String port, SignalValue value) {
        if(value instanceof SignalValue.Real(double val)){
            if(port.equals("target_speed")){
                // The cast truncates toward zero, so 12.7 becomes 12 and -3.9 becomes -3; values
                // that are not Real, or any other port name, are ignored without error.
                blockEntity.targetSpeed.setValue((int)val);
            }
        }
    }

    @Override
    public SignalValue readOutput(String port) {
        if(port.equals("current_speed")){
            // The value is the controller's configured target speed, widened from int back to a
            // double.
            return new SignalValue.Real(blockEntity.targetSpeed.getValue());
        }
        // Any unknown port name yields 0.0 rather than an error.
        return new SignalValue.Real(0);
    }
}
