/*
 * Supplies the endpoint id of a plant to whatever holds the provider.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantEndpointProvider {
    EndpointId plantEndpointId();
}
