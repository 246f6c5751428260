/*
 * Two fixed profiles, each carrying a bus flag and a wireless flag: ENDPOINT_FULL turns both on,
 * CIRCUIT_EMBEDDED turns both off.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public enum LuacuitApiProfile {
    ENDPOINT_FULL(true, true),
    CIRCUIT_EMBEDDED(false, false);

    private final boolean busEnabled;
    private final boolean wirelessEnabled;

    LuacuitApiProfile(boolean busEnabled, boolean wirelessEnabled) {
        this.busEnabled = busEnabled;
        this.wirelessEnabled = wirelessEnabled;
    }

    public boolean busEnabled() {
        return busEnabled;
    }

    public boolean wirelessEnabled() {
        return wirelessEnabled;
    }
}
