/*
 * Names four trust levels for Lua execution and maps loose text settings onto them.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.Locale;

public enum LuacuitTrustLevel {
    DEFAULT,
    WATCHED,
    TRUSTED_LIGHT,
    TRUSTED_UNWATCHED;

    public static LuacuitTrustLevel parse(String value) {
        if (value == null || value.isBlank()) return DEFAULT;
        // Hyphens and spaces become underscores and case is folded, so 'trusted-light' and
        // 'Trusted Light' both give TRUSTED_LIGHT; unknown or blank text gives DEFAULT.
        String normalized = value.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "SERVER", "SERVER_DEFAULT", "DEFAULT" -> DEFAULT;
            case "FALSE", "NO", "NONE", "WATCHED", "SAFE" -> WATCHED;
            case "TRUE", "YES", "TRUSTED", "LIGHT", "TRUSTED_LIGHT" -> TRUSTED_LIGHT;
            case "UNWATCHED", "TRUSTED_UNWATCHED", "UNSAFE", "NO_HOOK" -> TRUSTED_UNWATCHED;
            default -> DEFAULT;
        };
    }

    /**
     * Only TRUSTED_UNWATCHED runs without the instruction watcher.
     */
    public boolean usesWatcher() {
        return this != TRUSTED_UNWATCHED;
    }
}
