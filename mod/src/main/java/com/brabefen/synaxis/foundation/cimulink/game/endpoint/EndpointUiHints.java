/*
 * Holds display labels keyed by string. Null becomes an empty map and any given map is copied
 * immutably.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import java.util.Map;

public record EndpointUiHints(Map<String, String> labels) {
    public static final EndpointUiHints EMPTY = new EndpointUiHints(Map.of());

    public EndpointUiHints {
        labels = labels == null ? Map.of() : Map.copyOf(labels);
    }
}
