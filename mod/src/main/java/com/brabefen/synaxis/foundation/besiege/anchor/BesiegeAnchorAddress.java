/*
 * Parses and prints anchor addresses of the form bodyAlias:localId. Both parts are trimmed and
 * validated by BesiegeAnchorNames.require in the compact constructor; parse returns empty on
 * malformed input, while require throws.
 */
package com.brabefen.synaxis.foundation.besiege.anchor;

import java.util.Objects;
import java.util.Optional;

public record BesiegeAnchorAddress(String bodyAlias, String localId) {
    public BesiegeAnchorAddress {
        bodyAlias = BesiegeAnchorNames.require(bodyAlias, "body alias");
        localId = BesiegeAnchorNames.require(localId, "local id");
    }

    public static Optional<BesiegeAnchorAddress> parse(String value) {
        if (value == null) {
            return Optional.empty();
        }
        int separator = value.indexOf(':');
        // Rejects input with no colon, with a colon at index 0, with more than one colon, or with
        // a trailing colon. For example, "a:b:c" has its first colon at 1 and its last at 3, so it
        // is refused.
        if (separator <= 0 || separator != value.lastIndexOf(':') || separator >= value.length() - 1) {
            return Optional.empty();
        }
        try {
            return Optional.of(new BesiegeAnchorAddress(value.substring(0, separator), value.substring(separator + 1)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static BesiegeAnchorAddress require(String value) {
        return parse(value).orElseThrow(() -> new IllegalArgumentException("Expected anchor address bodyAlias:localId"));
    }

    @Override
    public String toString() {
        // Validated names cannot contain ':', so parsing this string gives back an equal address.
        return bodyAlias + ":" + localId;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof BesiegeAnchorAddress other)) {
            return false;
        }
        return bodyAlias.equals(other.bodyAlias) && localId.equals(other.localId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bodyAlias, localId);
    }
}
