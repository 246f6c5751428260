package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * State changes of one run: keys to write and keys to remove. Both are unmodifiable copies that
 * keep the order they were given in; null becomes empty.
 */
public record LuacuitStatePatch(Map<String, SignalValue> upserts, Set<String> cleared) {
    public static final LuacuitStatePatch EMPTY = new LuacuitStatePatch(Map.of(), Set.of());

    public LuacuitStatePatch {
        upserts = Collections.unmodifiableMap(new LinkedHashMap<>(upserts == null ? Map.of() : upserts));
        cleared = Collections.unmodifiableSet(new LinkedHashSet<>(cleared == null ? Set.of() : cleared));
    }
}
