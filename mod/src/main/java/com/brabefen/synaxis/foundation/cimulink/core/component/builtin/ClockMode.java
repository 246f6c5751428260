package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

/**
 * How a clocked component advances: on every tick, or only when its clock input rises.
 */
public enum ClockMode {
    EVERY_TICK,
    RISING_EDGE;

    /**
     * Encodes each mode as its lowercase name; blank or unknown text decodes as EVERY_TICK.
     */
    public static final Codec<ClockMode> CODEC = Codec.STRING.xmap(
            ClockMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    private static ClockMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return EVERY_TICK;
        }
        try {
            return ClockMode.valueOf(encoded.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return EVERY_TICK;
        }
    }
}
