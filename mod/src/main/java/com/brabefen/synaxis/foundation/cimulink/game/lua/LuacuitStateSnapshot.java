package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

/**
 * The persisted script state handed to one run. The map is an immutable copy, and null becomes
 * empty.
 */
public record LuacuitStateSnapshot(Map<String, SignalValue> values) {
    public static final LuacuitStateSnapshot EMPTY = new LuacuitStateSnapshot(Map.of());

    public LuacuitStateSnapshot {
        values = Map.copyOf(values == null ? Map.of() : values);
    }
}
