/*
 * Chooses the signal type a generic component carries by mapping each constant to a SignalType,
 * and serializes it as the lowercase constant name; decoding never fails.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

public enum GenericSignalMode {
    REAL(SignalType.REAL),
    BOOLEAN(SignalType.BOOLEAN),
    VEC3(SignalType.VEC3),
    QUATERNION(SignalType.QUATERNION);

    public static final Codec<GenericSignalMode> CODEC = Codec.STRING.xmap(GenericSignalMode::parse, value -> value.name().toLowerCase(java.util.Locale.ROOT));

    private final SignalType signalType;

    GenericSignalMode(SignalType signalType) {
        this.signalType = signalType;
    }

    public SignalType signalType() {
        return signalType;
    }

    private static GenericSignalMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return REAL;
        }
        // Trimming, turning '-' and ' ' into '_' and uppercasing lets " vec3 " or "Vec3" decode to
        // VEC3; null, blank or unknown text falls back to REAL.
        String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(java.util.Locale.ROOT);
        try {
            return GenericSignalMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return REAL;
        }
    }
}
