/*
 * Lists six comparison relations and a codec that writes each as its lowercase name and reads
 * names leniently, falling back to GREATER_THAN.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum ComparisonMode {
    GREATER_THAN,
    LESS_THAN,
    EQUAL,
    GREATER_OR_EQUAL,
    LESS_OR_EQUAL,
    NOT_EQUAL;

    public static final Codec<ComparisonMode> CODEC = Codec.STRING.xmap(
            ComparisonMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    /**
     * Trims, maps '-' and ' ' to '_' and uppercases, so "less-or equal" reads as LESS_OR_EQUAL.
     * Null, blank or unknown text gives GREATER_THAN instead of a decode error.
     */
    private static ComparisonMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return GREATER_THAN;
        }
        String normalized = encoded.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        try {
            return ComparisonMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return GREATER_THAN;
        }
    }
}
