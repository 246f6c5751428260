/*
 * Gives access to one endpoint held by the implementing object.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpointProvider {
    CimulinkEndpoint endpoint();
}
