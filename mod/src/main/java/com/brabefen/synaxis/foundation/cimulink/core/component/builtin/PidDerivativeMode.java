/*
 * Chooses whether the derivative follows the change in error or the negated change in measurement;
 * the codec writes lowercase constant names.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum PidDerivativeMode {
    ERROR,
    MEASUREMENT;

    public static final Codec<PidDerivativeMode> CODEC = Codec.STRING.xmap(
            PidDerivativeMode::parse,
            value -> (value == null ? MEASUREMENT : value).name().toLowerCase(Locale.ROOT)
    );

    /**
     * Case-insensitive and tolerant of hyphens and spaces, so " Error " parses as ERROR; null,
     * blank or unknown text falls back to MEASUREMENT instead of failing to decode.
     */
    private static PidDerivativeMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return MEASUREMENT;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return MEASUREMENT;
        }
    }
}
