/*
 * Non-null UUID identity for a link. toString prints the bare UUID, so parse(toString()) gives
 * back an equal id, while malformed text makes parse throw.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import java.util.UUID;

public record LinkId(UUID value) {
    public LinkId {
        if (value == null) {
            throw new IllegalArgumentException("Link id cannot be null");
        }
    }

    public static LinkId random() {
        return new LinkId(UUID.randomUUID());
    }

    public static LinkId of(UUID value) {
        return new LinkId(value);
    }

    public static LinkId parse(String value) {
        return new LinkId(UUID.fromString(value));
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
