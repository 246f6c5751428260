/*
 * Wraps a UUID as the instance key; the record compares by that UUID, and null is refused.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.UUID;

/**
 * Identifies one component instance to the execution services.
 */
public record LuacuitInstanceId(UUID id) {
    public LuacuitInstanceId {
        if (id == null) {
            throw new IllegalArgumentException("Luacuit instance id cannot be null");
        }
    }

    /**
     * Draws a fresh random version 4 UUID.
     */
    public static LuacuitInstanceId random() {
        return new LuacuitInstanceId(UUID.randomUUID());
    }
}
