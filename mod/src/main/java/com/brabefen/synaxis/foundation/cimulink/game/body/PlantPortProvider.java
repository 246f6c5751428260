/*
 * Turns a block entity into a plant port under a given endpoint id and name, and returns empty
 * when it cannot.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface PlantPortProvider {
    Optional<PlantPort> create(BlockEntity blockEntity,
                               EndpointId endpointId,
                               String givenName);
}
