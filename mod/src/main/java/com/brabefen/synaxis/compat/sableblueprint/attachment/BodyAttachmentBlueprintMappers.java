/*
 * Process-wide registry from attachment type id to mapper. The blueprint event iterates all() when
 * saving and looks up get(id) when pasting. Every access is synchronized on the class, and all()
 * returns a snapshot in registration order, so iteration is unaffected by later registrations.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentLifetime;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentRegistrationException;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class BodyAttachmentBlueprintMappers {
    private static final Map<ResourceLocation, Entry<?>> MAPPERS = new LinkedHashMap<>();

    private BodyAttachmentBlueprintMappers() {
    }

    /**
     * Accepts only PERSISTENT types. A second mapper for the same id throws rather than replacing
     * the first, so each id keeps exactly one mapper.
     */
    public static synchronized <T> void register(
            BodyAttachmentType<T> type,
            BodyAttachmentBlueprintMapper<T> mapper
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(mapper, "mapper");
        if (type.lifetime() != BodyAttachmentLifetime.PERSISTENT) {
            throw new BodyAttachmentRegistrationException(
                    "Blueprint attachment mapper requires a persistent logical type: " + type.id()
            );
        }
        Entry<?> existing = MAPPERS.get(type.id());
        if (existing != null) {
            throw new BodyAttachmentRegistrationException(
                    "Duplicate blueprint attachment mapper id " + type.id()
            );
        }
        MAPPERS.put(type.id(), new Entry<>(type, mapper));
    }

    public static synchronized Optional<Entry<?>> get(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        return Optional.ofNullable(MAPPERS.get(id));
    }

    public static synchronized Collection<Entry<?>> all() {
        return List.copyOf(MAPPERS.values());
    }

    /**
     * Package-private; it empties the registry so that registrations can be repeated.
     */
    static synchronized void resetForTests() {
        MAPPERS.clear();
    }

    /**
     * Ties type and mapper to the same T, so callers can pass the value read for the type to the
     * mapper without casts.
     */
    public record Entry<T>(BodyAttachmentType<T> type, BodyAttachmentBlueprintMapper<T> mapper) {
        public Entry {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(mapper, "mapper");
        }
    }
}
