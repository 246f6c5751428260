/*
 * Chooses whether a weighted sum works on REAL or VEC3 signals, with each constant carrying the
 * SignalType used for its ports and a codec that stores the lowercase name.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.Locale;

public enum WeightedSignalMode {
    REAL(SignalType.REAL),
    VEC3(SignalType.VEC3);

    public static final Codec<WeightedSignalMode> CODEC = Codec.STRING.xmap(
            WeightedSignalMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    private final SignalType signalType;

    WeightedSignalMode(SignalType signalType) {
        this.signalType = signalType;
    }

    public SignalType signalType() {
        return signalType;
    }

    /**
     * Trims, turns hyphens and spaces into underscores and uppercases, so " vec3 " gives VEC3;
     * null, blank or unknown text gives REAL.
     */
    private static WeightedSignalMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return REAL;
        }
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        try {
            return WeightedSignalMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return REAL;
        }
    }
}
