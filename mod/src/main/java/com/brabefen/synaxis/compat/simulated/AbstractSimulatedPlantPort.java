/*
 * Base for read-only plant ports that expose a Simulated block entity's state as signals. The
 * constructor checks the block entity and narrows it to T. After that the port reports a fixed
 * endpoint id, an address built from the block's level and position, and a device name. Ports
 * accept only the game-tick domain and drop every input. Subclasses supply the schema and
 * readOutput, and use the vec helpers to turn positions and vectors into Vec3 signals.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3dc;

abstract class AbstractSimulatedPlantPort<T extends BlockEntity> implements GameThreadPlantPort {
    protected final T blockEntity;
    private final EndpointId endpointId;
    private final String name;

    /**
     * Throws IllegalArgumentException for a null block entity, for a null or non-matching
     * expectedType, and for a null endpoint id. A null or blank name falls back to the type's
     * simple name, for example GimbalSensorBlockEntity.
     */
    AbstractSimulatedPlantPort(BlockEntity blockEntity, Class<T> expectedType, EndpointId endpointId, String givenName) {
        if (blockEntity == null) {
            throw new IllegalArgumentException("Simulated plant port requires a block entity");
        }
        if (expectedType == null || !expectedType.isInstance(blockEntity)) {
            throw new IllegalArgumentException("Unexpected Simulated block entity: " + blockEntity.getClass());
        }
        if (endpointId == null) {
            throw new IllegalArgumentException("Simulated plant port requires an endpoint id");
        }
        this.blockEntity = expectedType.cast(blockEntity);
        this.endpointId = endpointId;
        this.name = givenName == null || givenName.isBlank() ? expectedType.getSimpleName() : givenName;
    }

    @Override
    public EndpointId endpointId() {
        return endpointId;
    }

    @Override
    public EndpointAddress address() {
        // A block entity with no level gets an overworld address at its position and carries no
        // body. Otherwise the address is tagged with the physics body found at that position.
        Level level = blockEntity.getLevel();
        if (level == null) {
            return EndpointAddress.of(Level.OVERWORLD, blockEntity.getBlockPos());
        }
        BlockPos pos = blockEntity.getBlockPos();
        return EndpointAddress.of(level, pos).withBody(SynaxisPhysics.bodyAt(level, pos));
    }

    @Override
    public String deviceName() {
        return name;
    }

    @Override
    public boolean supportsDomain(ExecutionDomain domain) {
        // Every other execution domain is refused, so these ports are only polled in game ticks.
        return domain == ExecutionDomain.GAME_TICK;
    }

    @Override
    public void applyInput(String inputPortId, SignalValue value) {
        // Inputs are ignored; these ports only expose the block's state.
    }

    /**
     * A null position maps to the origin vector instead of throwing.
     */
    protected static SignalValue.Vec3 vec(Vec3 value) {
        return value == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : new SignalValue.Vec3(value.x, value.y, value.z);
    }

    protected static SignalValue.Vec3 vec(Vector3dc value) {
        return new SignalValue.Vec3(value);
    }

    /**
     * Converts through the block centre, so BlockPos(1, 2, 3) becomes (1.5, 2.5, 3.5); null again
     * gives the origin.
     */
    protected static SignalValue.Vec3 vec(BlockPos value) {
        return value == null ? new SignalValue.Vec3(0.0, 0.0, 0.0) : vec(value.getCenter());
    }
}
