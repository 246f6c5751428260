/*
 * Validates and builds the names used in anchor addresses. require trims a value and accepts it
 * only if it is 1 to 64 letters, digits, '_' or '-'; isValid reports the same check as a boolean.
 * The default helpers build fallback aliases from a body or a block position.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

public final class BesiegeAnchorNames {
    public static final int MAX_LENGTH = 64;

    private static final Pattern VALID = Pattern.compile("[A-Za-z0-9_-]+");

    private BesiegeAnchorNames() {
    }

    public static String require(String value, String role) {
        String sanitized = sanitize(value);
        // Checks run in the order empty, length, pattern, so whitespace-only input reports "cannot
        // be blank" rather than a pattern error.
        if (sanitized.isEmpty()) {
            throw new IllegalArgumentException(role + " cannot be blank");
        }
        if (sanitized.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(role + " is too long");
        }
        if (!VALID.matcher(sanitized).matches()) {
            throw new IllegalArgumentException(role + " may only contain letters, numbers, '_' and '-'");
        }
        return sanitized;
    }

    public static boolean isValid(String value) {
        try {
            require(value, "name");
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    public static String sanitize(String value) {
        return value == null ? "" : value.trim();
    }

    public static String defaultBodyAlias(BodyId body) {
        if (body == null) {
            return "body";
        }
        if (body.isGround()) {
            return "ground";
        }
        return "body_" + shortUuid(body.id());
    }

    public static String defaultLocalId(BlockPos pos) {
        if (pos == null) {
            return "anchor";
        }
        // Negative coordinates keep their '-', for example (-5, 64, 10) gives anchor_-5_64_10,
        // which still passes the name pattern.
        return String.format(Locale.ROOT, "anchor_%d_%d_%d", pos.getX(), pos.getY(), pos.getZ());
    }

    private static String shortUuid(UUID uuid) {
        if (uuid == null) {
            return "unknown";
        }
        // Drops the hyphens and keeps the first 12 hex digits, for example 123e4567-e89b-...
        // becomes 123e4567e89b.
        return uuid.toString().replace("-", "").substring(0, 12);
    }
}
