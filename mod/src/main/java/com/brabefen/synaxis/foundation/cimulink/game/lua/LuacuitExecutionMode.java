/*
 * Parses user text into an execution mode, accepting several aliases for each mode.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.Locale;

/**
 * Requested execution mode for a Luacuit component.
 */
public enum LuacuitExecutionMode {
    DEFAULT,
    ASYNC_NON_BLOCKING,
    ASYNC_WAIT,
    SYNC_GAME_TICK;

    /**
     * Trims the text, turns hyphens and spaces into underscores and uppercases it, so
     * "non-blocking" and "Non Blocking" both give ASYNC_NON_BLOCKING. Unrecognized or blank text
     * gives DEFAULT rather than an error.
     */
    public static LuacuitExecutionMode parse(String value) {
        if (value == null || value.isBlank()) {
            return DEFAULT;
        }
        String normalized = value.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "DEFAULT", "SERVER_DEFAULT", "SERVER" -> DEFAULT;
            case "ASYNC_WAIT", "ASYNC", "WAIT", "BLOCKING_ASYNC" -> ASYNC_WAIT;
            case "ASYNC_NON_BLOCKING", "NON_BLOCKING", "NONBLOCKING", "DEFERRED" -> ASYNC_NON_BLOCKING;
            case "SYNC_GAME_TICK", "SYNC", "SYNCHRONOUS", "GAME_TICK_SYNC" -> SYNC_GAME_TICK;
            default -> DEFAULT;
        };
    }

    /**
     * Only SYNC_GAME_TICK counts as synchronous.
     */
    public boolean synchronous() {
        return this == SYNC_GAME_TICK;
    }
}
