/*
 * Checks that names are not null or blank, trims them, and requires them to start with a letter,
 * _, @ or $, followed by letters, digits or _@$.:-.
 */
package com.brabefen.synaxis.foundation.cimulink.core;

import java.util.regex.Pattern;

public final class CimulinkNames {
    private static final Pattern NAME = Pattern.compile("[A-Za-z_@$][A-Za-z0-9_@$.:-]*");

    private CimulinkNames() {}

    public static String requireName(String value, String role) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(role + " name cannot be blank");
        }
        // Matching runs on the trimmed text, so "  a1 " returns "a1".
        String trimmed = value.trim();
        if (!NAME.matcher(trimmed).matches()) {
            throw new IllegalArgumentException("Invalid " + role + " name: " + value);
        }
        return trimmed;
    }
}
