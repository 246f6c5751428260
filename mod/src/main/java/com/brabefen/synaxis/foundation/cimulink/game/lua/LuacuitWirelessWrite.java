/*
 * Validated description of one wireless write requested from Lua, of either state or command kind,
 * to a trimmed channel in a scope.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.wireless.WirelessScope;

public record LuacuitWirelessWrite(
        LuacuitWirelessWrite.Kind kind,
        WirelessScope scope,
        String channel,
        SignalType type,
        SignalValue value
) {
    public enum Kind {
        STATE,
        COMMAND
    }

    public LuacuitWirelessWrite {
        if (kind == null) {
            throw new IllegalArgumentException("Luacuit wireless write requires a kind");
        }
        // A missing scope defaults to CLUSTER, while a missing kind, channel or type is rejected.
        scope = scope == null ? WirelessScope.CLUSTER : scope;
        if (channel == null || channel.isBlank()) {
            throw new IllegalArgumentException("Luacuit wireless write requires a channel");
        }
        if (type == null) {
            throw new IllegalArgumentException("Luacuit wireless write requires a signal type");
        }
        // The value must be non-null and accepted by the declared signal type.
        if (value == null || !type.accepts(value)) {
            throw new IllegalArgumentException("Luacuit wireless write value does not match " + type.kind());
        }
        // Trimming runs after the blank check, so ' a ' is stored as 'a' and whitespace-only
        // channels are rejected.
        channel = channel.trim();
    }
}
