package com.brabefen.synaxis.foundation.input;

/**
 * The chair's digital buttons. Each is stored and matched by serializedName ("b0" to "b15") and
 * occupies the bit of its ordinal in the held, pressed and released masks.
 */
public enum ControlChairButton {
    B0,
    B1,
    B2,
    B3,
    B4,
    B5,
    B6,
    B7,
    B8,
    B9,
    B10,
    B11,
    B12,
    B13,
    B14,
    B15;

    /**
     * Cached because values() returns a new array on every call.
     */
    public static final ControlChairButton[] VALUES = values();

    private final String serializedName = "b" + ordinal();

    public String serializedName() {
        return this.serializedName;
    }

    public long mask() {
        return 1L << ordinal();
    }
}
