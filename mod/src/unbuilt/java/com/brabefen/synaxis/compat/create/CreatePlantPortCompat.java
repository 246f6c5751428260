/*
 * Registers a provider with the plant port registry under Create's rotation speed controller block
 * entity type. The provider always returns a present Optional holding a new
 * SpeedControllerPlantPort for the given block entity, endpoint id and name.
 */
package com.brabefen.synaxis.compat.create;

import com.simibubi.create.AllBlockEntityTypes;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPortProviders;

import java.util.Optional;

final class CreatePlantPortCompat {
    private CreatePlantPortCompat() {
    }

    static void register() {
        PlantPortProviders.register(
                AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get(),
                (blockEntity, endpointId, name) -> Optional.of(new SpeedControllerPlantPort(blockEntity, endpointId, name))
        );
    }
}
