/*
 * Keeps endpoints keyed by id in insertion order and refuses a second, distinct endpoint object
 * under an id it already holds. Both register and refresh validate the endpoint first, then
 * compare it with the stored entry by identity. Re-adding the same instance is accepted. A
 * different object with an equal id throws and leaves the stored one in place, so an id must be
 * unregistered before another endpoint can take it.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CimulinkEndpointRegistry {
    private final Map<EndpointId, CimulinkEndpoint> endpoints = new LinkedHashMap<>();

    public Optional<CimulinkEndpoint> get(EndpointId id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    public void register(CimulinkEndpoint endpoint) {
        requireEndpoint(endpoint);
        // putIfAbsent leaves the map unchanged when the id is taken, so the identity check below
        // decides between a harmless repeat and a conflict.
        CimulinkEndpoint previous = endpoints.putIfAbsent(endpoint.id(), endpoint);
        if (previous != null && previous != endpoint) {
            throw new IllegalArgumentException("Duplicate live Cimulink endpoint: " + endpoint.id());
        }
    }

    public void refresh(CimulinkEndpoint endpoint) {
        requireEndpoint(endpoint);
        CimulinkEndpoint previous = endpoints.get(endpoint.id());
        if (previous != null && previous != endpoint) {
            throw new IllegalArgumentException("Duplicate live Cimulink endpoint: " + endpoint.id());
        }
        endpoints.put(endpoint.id(), endpoint);
    }

    public Optional<CimulinkEndpoint> unregister(EndpointId id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(endpoints.remove(id));
    }

    public boolean contains(EndpointId id) {
        return endpoints.containsKey(id);
    }

    /**
     * Returns the map's live values view, which reflects later changes; snapshot gives an
     * immutable copy whose iteration order is not guaranteed.
     */
    public Collection<CimulinkEndpoint> liveEndpoints() {
        return endpoints.values();
    }

    public Map<EndpointId, CimulinkEndpoint> snapshot() {
        return Map.copyOf(endpoints);
    }

    /**
     * Checks id, address and definition only; display name and binding are not checked and may be
     * null.
     */
    private static void requireEndpoint(CimulinkEndpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Cannot register null Cimulink endpoint");
        }
        if (endpoint.id() == null) {
            throw new IllegalArgumentException("Cannot register Cimulink endpoint without id");
        }
        if (endpoint.address() == null) {
            throw new IllegalArgumentException("Cannot register Cimulink endpoint without address");
        }
        if (endpoint.definition() == null) {
            throw new IllegalArgumentException("Cannot register Cimulink endpoint without definition");
        }
    }
}
