/*
 * Locates an endpoint by dimension and block position, optionally tied to a physics body and a
 * structure instance. Dimension and position are required. Null optionals are normalized to empty
 * in the compact constructor, so passing null to withBody or withStructure clears that field.
 * Instances are immutable, and the with-methods return copies with one field replaced.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record EndpointAddress(
        ResourceKey<Level> dimension,
        BlockPos pos,
        Optional<BodyId> bodyId,
        Optional<UUID> structureInstanceId
) {

    public EndpointAddress {
        if (dimension == null) {
            throw new IllegalArgumentException("Endpoint address requires a dimension");
        }
        if (pos == null) {
            throw new IllegalArgumentException("Endpoint address requires a block position");
        }
        bodyId = bodyId == null ? Optional.empty() : bodyId;
        structureInstanceId = structureInstanceId == null ? Optional.empty() : structureInstanceId;
    }

    /**
     * Takes the dimension from the level; a null position is still rejected by the record
     * constructor.
     */
    public static EndpointAddress of(Level level, BlockPos pos) {
        if (level == null) {
            throw new IllegalArgumentException("Endpoint address requires a level");
        }
        return of(level.dimension(), pos);
    }

    public static EndpointAddress of(ResourceKey<Level> dimension, BlockPos pos) {
        return new EndpointAddress(dimension, pos, Optional.empty(), Optional.empty());
    }

    public EndpointAddress withBody(Optional<BodyId> nextBodyId) {
        return new EndpointAddress(dimension, pos, nextBodyId, structureInstanceId);
    }

    public EndpointAddress withStructure(Optional<UUID> nextStructureInstanceId) {
        return new EndpointAddress(dimension, pos, bodyId, nextStructureInstanceId);
    }
}
