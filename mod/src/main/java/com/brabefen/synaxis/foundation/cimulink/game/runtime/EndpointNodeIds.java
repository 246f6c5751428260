/*
 * Builds the circuit NodeId for an endpoint from "endpoint_" plus the string form of the endpoint
 * id's value, with every hyphen turned into an underscore.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

final class EndpointNodeIds {
    private EndpointNodeIds() {
    }

    static NodeId nodeId(EndpointId endpointId) {
        return new NodeId("endpoint_" + endpointId.value().toString().replace('-', '_'));
    }
}
