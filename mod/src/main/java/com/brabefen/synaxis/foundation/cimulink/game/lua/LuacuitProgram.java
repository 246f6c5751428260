package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.nio.charset.StandardCharsets;

/**
 * Lua source of one Luacuit script. Null source becomes empty.
 */
public record LuacuitProgram(String source) {
    public LuacuitProgram {
        source = source == null ? "" : source;
    }

    /**
     * Counts UTF-8 bytes, not chars, the unit of LuacuitBudget.maxSourceBytes.
     */
    public int sourceSizeBytes() {
        return source.getBytes(StandardCharsets.UTF_8).length;
    }
}
