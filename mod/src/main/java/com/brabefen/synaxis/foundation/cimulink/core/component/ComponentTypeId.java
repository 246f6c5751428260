/*
 * Validates a namespaced id of the form namespace:path and splits it into its two parts.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import java.util.regex.Pattern;

public record ComponentTypeId(String value) {
    /**
     * Neither character class contains a colon, so a valid id has exactly one, which namespace()
     * and path() split on.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    public ComponentTypeId {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Component type id cannot be blank");
        }
        // Trimmed before matching, so " synaxis:circuit " is accepted as "synaxis:circuit";
        // uppercase letters and a slash in the namespace are rejected.
        value = value.trim();
        if (!ID.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid component type id: " + value);
        }
    }

    public static ComponentTypeId of(String value) {
        return new ComponentTypeId(value);
    }

    /**
     * For "synaxis:circuit" this gives "synaxis", and path() gives "circuit".
     */
    public String namespace() {
        int index = value.indexOf(':');
        return value.substring(0, index);
    }

    public String path() {
        int index = value.indexOf(':');
        return value.substring(index + 1);
    }

    @Override
    public String toString() {
        return value;
    }
}
