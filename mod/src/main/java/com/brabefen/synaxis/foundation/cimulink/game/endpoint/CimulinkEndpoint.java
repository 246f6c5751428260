/*
 * Describes a live endpoint by id, world address, display name, definition and runtime binding.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

public interface CimulinkEndpoint {
    EndpointId id();

    EndpointAddress address();

    String displayName();

    EndpointDefinition definition();

    EndpointRuntimeBinding binding();
}
