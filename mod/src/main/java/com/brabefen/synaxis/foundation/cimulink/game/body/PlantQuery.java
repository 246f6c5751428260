/*
 * Describes a plant lookup by optional body, endpoint id and device name, and says whether
 * unloaded plants count.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Optional;

public record PlantQuery(
        Optional<BodyId> bodyId,
        Optional<EndpointId> endpointId,
        Optional<String> deviceName,
        boolean includeUnloaded
) {

    public PlantQuery {
        // Null optionals become empty. A blank device name is dropped, so an empty or whitespace
        // name applies no name filter.
        bodyId = bodyId == null ? Optional.empty() : bodyId;
        endpointId = endpointId == null ? Optional.empty() : endpointId;
        deviceName = deviceName == null ? Optional.empty() : deviceName.filter(name -> !name.isBlank());
    }

    public static PlantQuery byBodyAndName(BodyId bodyId, String deviceName) {
        // The body-and-name query skips unloaded plants, while the endpoint query includes them.
        return new PlantQuery(Optional.ofNullable(bodyId), Optional.empty(), Optional.ofNullable(deviceName), false);
    }

    public static PlantQuery byEndpoint(EndpointId endpointId) {
        return new PlantQuery(Optional.empty(), Optional.ofNullable(endpointId), Optional.empty(), true);
    }
}
