/*
 * Four control axes, each carrying a short serialized name. VALUES caches values() once, so
 * callers can index it without getting a fresh array on every call.
 */
package com.brabefen.synaxis.foundation.input;

public enum ControlChairAxis {
    YAW("lx"),
    PITCH("ry"),
    ROLL("rx"),
    THRUST("ly");

    public static final ControlChairAxis[] VALUES = values();

    private final String serializedName;

    ControlChairAxis(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return this.serializedName;
    }
}
