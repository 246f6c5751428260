package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

/**
 * How a flexible boolean folds its inputs into one value.
 */
public enum BooleanReduceMode {
    AND,
    OR;

    /**
     * Encodes each mode as its lowercase name; blank or unknown text decodes as AND.
     */
    public static final Codec<BooleanReduceMode> CODEC = Codec.STRING.xmap(
            BooleanReduceMode::parse,
            value -> value.name().toLowerCase(Locale.ROOT)
    );

    private static BooleanReduceMode parse(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return AND;
        }
        try {
            return BooleanReduceMode.valueOf(encoded.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return AND;
        }
    }
}
