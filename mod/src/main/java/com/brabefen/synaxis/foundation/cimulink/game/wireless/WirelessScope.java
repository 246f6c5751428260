/*
 * Names the two wireless scopes. parse maps null or blank text to CLUSTER, ignores case,
 * surrounding space and hyphen versus underscore, and throws IllegalArgumentException for any
 * other name.
 */
package com.brabefen.synaxis.foundation.cimulink.game.wireless;

import java.util.Locale;

public enum WirelessScope {
    CLUSTER,
    WORLD;

    public static WirelessScope parse(String value) {
        if (value == null || value.isBlank()) {
            return CLUSTER;
        }
        return switch (value.trim().replace('-', '_').toUpperCase(Locale.ROOT)) {
            case "CLUSTER" -> CLUSTER;
            case "WORLD" -> WORLD;
            default -> throw new IllegalArgumentException("Unknown wireless scope: " + value);
        };
    }
}
