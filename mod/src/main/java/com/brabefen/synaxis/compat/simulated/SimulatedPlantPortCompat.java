/*
 * Adds one plant port provider for each supported Simulated block entity type: swivel bearing,
 * navigation table, velocity sensor and gimbal sensor. Each provider always returns a port that
 * wraps the block entity, endpoint id and device name it receives.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPortProviders;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import java.util.Optional;

final class SimulatedPlantPortCompat {
    private SimulatedPlantPortCompat() {
    }

    static void register() {
        // Each block entity type is fetched with get() when register runs. SynaxisSimulatedCompat
        // calls this method only after confirming the simulated mod is loaded.
        PlantPortProviders.register(SimBlockEntityTypes.SWIVEL_BEARING.get(), (blockEntity, endpointId, deviceName) ->
                Optional.of(new SwivelBearingPlantPort(blockEntity, endpointId, deviceName)));
        PlantPortProviders.register(SimBlockEntityTypes.NAVIGATION_TABLE.get(), (blockEntity, endpointId, deviceName) ->
                Optional.of(new NavTablePlantPort(blockEntity, endpointId, deviceName)));
        PlantPortProviders.register(SimBlockEntityTypes.VELOCITY_SENSOR.get(), (blockEntity, endpointId, deviceName) ->
                Optional.of(new VelocitySensorPlantPort(blockEntity, endpointId, deviceName)));
        PlantPortProviders.register(SimBlockEntityTypes.GIMBAL_SENSOR.get(), (blockEntity, endpointId, deviceName) ->
                Optional.of(new GimbalSensorPlantPort(blockEntity, endpointId, deviceName)));
    }
}
