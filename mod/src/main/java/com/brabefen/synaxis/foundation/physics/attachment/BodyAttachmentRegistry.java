/*
 * Process-wide table of attachment types keyed by their ResourceLocation id. Registration is
 * accepted until freeze is called, and lookups keep working afterwards. Every method synchronizes
 * on the class, so the map and the frozen flag are read and written under one lock.
 */
package com.brabefen.synaxis.foundation.physics.attachment;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Static body-attachment registry.
 *
 * <p>Mod startup code should register all attachment types, then call
 * {@link #freeze()}.
 */
public final class BodyAttachmentRegistry {
    /**
     * Insertion-ordered, so all() lists types in the order they were registered.
     */
    private static final Map<ResourceLocation, BodyAttachmentType<?>> TYPES = new LinkedHashMap<>();

    private static boolean frozen;

    private BodyAttachmentRegistry() {
    }

    public static synchronized <T> BodyAttachmentType<T> register(BodyAttachmentType<T> type) {
        Objects.requireNonNull(type, "type");
        if (frozen) {
            throw new BodyAttachmentRegistrationException("Body attachment registry is frozen");
        }
        // Duplicates are found by id alone, so registering the same instance twice also throws.
        // The message names the value classes of both the new type and the existing one.
        var existing = TYPES.get(type.id());
        if (existing != null) {
            throw new BodyAttachmentRegistrationException(
                "Duplicate body attachment type id " + type.id()
                    + " for " + type.valueClass().getName()
                    + "; already registered as " + existing.valueClass().getName()
            );
        }
        TYPES.put(type.id(), type);
        return type;
    }

    public static synchronized Optional<BodyAttachmentType<?>> get(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        return Optional.ofNullable(TYPES.get(id));
    }

    public static synchronized Collection<BodyAttachmentType<?>> all() {
        // Returns an unmodifiable snapshot; types registered later do not appear in a list already
        // returned.
        return List.copyOf(TYPES.values());
    }

    /**
     * One-way switch for callers outside the package; only resetForTests clears it, together with
     * all registered types.
     */
    public static synchronized void freeze() {
        frozen = true;
    }

    public static synchronized boolean frozen() {
        return frozen;
    }

    static synchronized void resetForTests() {
        TYPES.clear();
        frozen = false;
    }
}
