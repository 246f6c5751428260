/*
 * Registers Plant port factories for two Create block entity types, the rotation speed controller
 * and the speedometer, so that the Plant port registry can build a port for either one from its
 * block entity, endpoint id and given name.
 */
package com.brabefen.synaxis.compat.create;

import com.simibubi.create.AllBlockEntityTypes;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPortProviders;

import java.util.Optional;

/**
 * Create-owned BlockEntity to Plant wiring.
 */
final class CreatePlantPortCompat {
    private CreatePlantPortCompat() {
    }

    static void register() {
        // Each factory returns a present Optional, so every block entity of these two types gets a
        // port.
        PlantPortProviders.register(
                AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get(),
                (be, endpointId, givenName) -> Optional.of(new SpeedControllerPlantPort(be, endpointId, givenName))
        );
        PlantPortProviders.register(
                AllBlockEntityTypes.SPEEDOMETER.get(),
                (be, endpointId, givenName) -> Optional.of(new SpeedGaugePlantPort(be, endpointId, givenName))
        );
    }
}
