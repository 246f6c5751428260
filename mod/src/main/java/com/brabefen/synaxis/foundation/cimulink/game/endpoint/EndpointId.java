/*
 * Wraps a non-null UUID as an endpoint identifier.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

public record EndpointId(UUID value) {

    public EndpointId {
        if (value == null) {
            throw new IllegalArgumentException("Endpoint id cannot be null");
        }
    }

    public static EndpointId random() {
        return new EndpointId(UUID.randomUUID());
    }

    public static EndpointId of(UUID value) {
        return new EndpointId(value);
    }

    /**
     * Accepts the text form produced by toString, which is the bare UUID; malformed text makes
     * UUID.fromString throw.
     */
    public static EndpointId parse(String value) {
        return new EndpointId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
