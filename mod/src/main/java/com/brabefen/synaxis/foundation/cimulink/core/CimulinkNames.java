/*
 * Validates names against one pattern: requireName trims the text and throws on blank or
 * non-matching input, while requireNameOrDefault returns the given default name instead of
 * throwing.
 */
package com.brabefen.synaxis.foundation.cimulink.core;

import java.util.regex.Pattern;

public final class CimulinkNames {
    /**
     * The first character must be a letter, '_', '@' or '$', and later ones may also be digits,
     * '.', ':' or '-', so "x.y:1" matches and "1x" does not.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z_@$][A-Za-z0-9_@$.:-]*");

    private CimulinkNames() {
    }

    public static String requireName(String value, String role) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(role + " name cannot be blank");
        }
        String trimmed = value.trim();
        if (!NAME.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("Invalid " + role + " name: " + value);
        }
        return trimmed;
    }

    public static String requireNameOrDefault(String value, String defaultName) {
        String trimmed = value.trim();
        if (!NAME.matcher(trimmed).matches())
            return defaultName;
        return value.trim();
    }

}
