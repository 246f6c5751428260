/*
 * Names one port on one endpoint. The id must be non-null, and the port is stored as returned by
 * CimulinkNames.requireName.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record EndpointPortRef(EndpointId endpointId, String port) {

    public EndpointPortRef {
        if (endpointId == null) {
            throw new IllegalArgumentException("Endpoint port reference requires an endpoint id");
        }
        port = CimulinkNames.requireName(port, "endpoint port");
    }

    public static EndpointPortRef of(EndpointId endpointId, String port) {
        return new EndpointPortRef(endpointId, port);
    }

    @Override
    public String toString() {
        // Renders as the endpoint's UUID, a dot, then the port name.
        return endpointId + "." + port;
    }
}
