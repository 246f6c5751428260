package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

/**
 * How a flip-flop updates its state: D stores the data input, T toggles.
 */
public enum FlipFlopMode {
    D,
    T;

    /**
     * Encodes each mode as its lowercase name; blank or unknown text decodes as D.
     */
    public static final Codec<FlipFlopMode> CODEC = Codec.STRING.xmap(
            FlipFlopMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    private static FlipFlopMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return D;
        }
        try {
            return FlipFlopMode.valueOf(encoded.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return D;
        }
    }
}
