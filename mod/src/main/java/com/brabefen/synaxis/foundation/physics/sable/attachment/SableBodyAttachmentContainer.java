/*
 * Stores attachment values for one physics body in a concurrent map keyed by the attachment type's
 * id, so callers can read, lazily create, replace or remove typed values. Every access checks the
 * stored object against the type's value class: `get` and `remove` return empty when the class
 * does not match, while `getOrCreate` throws and `set` rejects a mismatched value before storing
 * it. Because entries are keyed only by id, two types sharing an id share one slot.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentType;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class SableBodyAttachmentContainer {
    private final BodyId bodyId;
    private final ConcurrentMap<ResourceLocation, Object> values = new ConcurrentHashMap<>();

    SableBodyAttachmentContainer(BodyId bodyId) {
        this.bodyId = Objects.requireNonNull(bodyId, "bodyId");
    }

    public BodyId bodyId() {
        return bodyId;
    }

    public <T> Optional<T> get(BodyAttachmentType<T> type) {
        Objects.requireNonNull(type, "type");
        return Optional.ofNullable(values.get(type.id()))
            .filter(type.valueClass()::isInstance)
            .map(type.valueClass()::cast);
    }

    public <T> T getOrCreate(BodyAttachmentType<T> type, Supplier<? extends T> factory) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(factory, "factory");
        // `computeIfAbsent` runs the factory only when the id has no entry. A null result throws
        // here, so no entry is stored and a later call runs the factory again.
        Object value = values.computeIfAbsent(type.id(), ignored -> {
            T created = factory.get();
            return Objects.requireNonNull(created, "Attachment factory returned null for " + type.id());
        });
        // An existing entry written under the same id by a type with a different value class lands
        // here and fails loudly rather than being cast silently.
        if (!type.valueClass().isInstance(value)) {
            throw new IllegalStateException(
                "Attachment " + type.id() + " is stored as " + value.getClass().getName()
                    + ", expected " + type.valueClass().getName()
            );
        }
        return type.valueClass().cast(value);
    }

    public <T> void set(BodyAttachmentType<T> type, T value) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        if (!type.valueClass().isInstance(value)) {
            throw new IllegalArgumentException(
                "Attachment " + type.id() + " requires " + type.valueClass().getName()
                    + ", got " + value.getClass().getName()
            );
        }
        values.put(type.id(), value);
    }

    public <T> Optional<T> remove(BodyAttachmentType<T> type) {
        Objects.requireNonNull(type, "type");
        // The entry is removed even when its class does not match, and the caller then gets empty
        // instead of the value that was dropped.
        return Optional.ofNullable(values.remove(type.id()))
            .filter(type.valueClass()::isInstance)
            .map(type.valueClass()::cast);
    }

    public boolean empty() {
        return values.isEmpty();
    }

    public void clear() {
        values.clear();
    }
}
