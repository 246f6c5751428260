/*
 * Holds the process-wide registry, keyed by type id, that decides which attachment types the Sable
 * backend can store. transientType and persistentType check the type's lifetime against the call
 * and then register a binding, which carries a serializer only when persistent. Lookups by type or
 * by id serve the access layer when it reads, saves and hydrates attachments. Every public and
 * package-level method is synchronized on the class, and register is reached only from inside
 * those methods.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentLifetime;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentRegistrationException;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;
import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class SableAttachmentBindings {
    /**
     * Insertion-ordered, so persistentBindings lists types in registration order.
     */
    private static final Map<ResourceLocation, SableAttachmentBinding<?>> BINDINGS = new LinkedHashMap<>();

    private SableAttachmentBindings() {
    }

    public static synchronized <T> void transientType(BodyAttachmentType<T> type) {
        Objects.requireNonNull(type, "type");
        if (type.lifetime() != BodyAttachmentLifetime.TRANSIENT) {
            throw new BodyAttachmentRegistrationException(
                    "Sable transient binding requires a transient logical type: " + type.id()
            );
        }
        register(new SableAttachmentBinding<>(type, null));
    }

    public static synchronized <T> void persistentType(
            BodyAttachmentType<T> type,
            PortableBodyAttachmentSerializer<T> serializer
    ) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(serializer, "serializer");
        if (type.lifetime() != BodyAttachmentLifetime.PERSISTENT) {
            throw new BodyAttachmentRegistrationException(
                    "Sable persistent binding requires a persistent logical type: " + type.id()
            );
        }
        register(new SableAttachmentBinding<>(type, serializer));
    }

    public static synchronized boolean supports(BodyAttachmentType<?> type) {
        Objects.requireNonNull(type, "type");
        return BINDINGS.containsKey(type.id());
    }

    static synchronized <T> Optional<SableAttachmentBinding<T>> binding(BodyAttachmentType<T> type) {
        Objects.requireNonNull(type, "type");
        SableAttachmentBinding<?> binding = BINDINGS.get(type.id());
        if (binding == null) {
            return Optional.empty();
        }
        // Two types with the same id but different value classes would make the cast below
        // unsound, so such a lookup throws instead of returning a binding.
        if (!binding.type().valueClass().equals(type.valueClass())) {
            throw new BodyAttachmentRegistrationException(
                    "Sable attachment binding type mismatch for " + type.id()
            );
        }
        @SuppressWarnings("unchecked")
        SableAttachmentBinding<T> typed = (SableAttachmentBinding<T>) binding;
        return Optional.of(typed);
    }

    static synchronized Optional<SableAttachmentBinding<?>> binding(ResourceLocation id) {
        Objects.requireNonNull(id, "id");
        return Optional.ofNullable(BINDINGS.get(id));
    }

    /**
     * Returns an unmodifiable snapshot, so callers iterate it without holding the class lock.
     */
    static synchronized List<SableAttachmentBinding<?>> persistentBindings() {
        return BINDINGS.values().stream()
                .filter(binding -> binding.type().lifetime() == BodyAttachmentLifetime.PERSISTENT)
                .filter(binding -> binding.serializerOptional().isPresent())
                .toList();
    }

    private static <T> void register(SableAttachmentBinding<T> binding) {
        // An existing id is rejected whatever its lifetime, so one id cannot be bound as both
        // transient and persistent.
        SableAttachmentBinding<?> existing = BINDINGS.get(binding.type().id());
        if (existing != null) {
            throw new BodyAttachmentRegistrationException(
                    "Duplicate Sable attachment binding id " + binding.type().id()
            );
        }
        BINDINGS.put(binding.type().id(), binding);
    }

    public static synchronized void resetForTests() {
        // Removes every binding, so the same ids can be registered again afterwards.
        BINDINGS.clear();
    }
}
