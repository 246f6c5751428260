/*
 * Maps each bus signal mode one-to-one onto a SignalType and stores modes as lowercase strings.
 * fromSignalType is the reverse lookup, and an empty result is how callers tell that a signal type
 * cannot go on the bus. CODEC never fails on decode: a blank or unknown string becomes REAL, and
 * encoding a null mode writes "real".
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.Locale;
import java.util.Optional;

public enum BusSignalMode {
    REAL(SignalType.REAL),
    BOOLEAN(SignalType.BOOLEAN),
    VEC3(SignalType.VEC3),
    QUATERNION(SignalType.QUATERNION),
    POSE(SignalType.POSE),
    TWIST(SignalType.TWIST);

    private final SignalType signalType;

    BusSignalMode(SignalType signalType) {
        this.signalType = signalType;
    }

    public SignalType signalType() {
        return signalType;
    }

    /**
     * The constant names are already upper case, so this gives the same text as name(), for
     * example "QUATERNION".
     */
    public String displayName() {
        return name().toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * Scans the constants in declaration order and returns the first whose type equals the
     * argument. The result is empty for null or for a type that no constant carries.
     */
    public static Optional<BusSignalMode> fromSignalType(SignalType signalType) {
        if (signalType == null) {
            return Optional.empty();
        }
        for (BusSignalMode mode : values()) {
            if (mode.signalType.equals(signalType)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }

    /**
     * Round trip: VEC3 encodes as "vec3", and "vec3" decodes back to VEC3.
     */
    public static final Codec<BusSignalMode> CODEC = Codec.STRING.xmap(
            BusSignalMode::fromWire,
            BusSignalMode::toWire
    );

    /**
     * The input is trimmed, dashes become underscores, and the text is upper-cased, so "
     * Quaternion " decodes to QUATERNION. Any text that still names no constant falls back to
     * REAL, which means an unknown stored value silently loads as REAL.
     */
    private static BusSignalMode fromWire(String signalMode) {
        if (signalMode == null || signalMode.isBlank()) {
            return REAL;
        }
        try {
            return BusSignalMode.valueOf(signalMode.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return REAL;
        }
    }

    private static String toWire(BusSignalMode signalMode) {
        return signalMode == null ? REAL.name().toLowerCase(Locale.ROOT) : signalMode.name().toLowerCase(Locale.ROOT);
    }
}
