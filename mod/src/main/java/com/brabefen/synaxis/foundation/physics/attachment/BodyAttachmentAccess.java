/*
 * Declares keyed storage for typed values attached to physics bodies, where each value is looked
 * up by a body id together with a BodyAttachmentType descriptor. Implementations provide get,
 * getOrCreate, set and remove, and report through supports which types they can hold. EMPTY checks
 * its arguments for null and stores nothing.
 */
package com.brabefen.synaxis.foundation.physics.attachment;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;
import java.util.Optional;

/**
 * Body-id keyed access owned by an explicit physics substrate implementation.
 *
 * <p>This is the extension point an engine uses to store substrate or service
 * state without changing or depending on a live body.
 */
public interface BodyAttachmentAccess {
    /**
     * Shared no-op implementation: every lookup returns an empty Optional, set discards the value
     * after its null checks, and supports answers false for every type.
     */
    BodyAttachmentAccess EMPTY = new BodyAttachmentAccess() {
        @Override
        public <T> Optional<T> get(BodyId bodyId, BodyAttachmentType<T> type) {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(type, "type");
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> getOrCreate(BodyId bodyId, BodyAttachmentType<T> type) {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(type, "type");
            // getOrCreate stays empty here even when the type has a factory, because nothing is
            // stored.
            return Optional.empty();
        }

        @Override
        public <T> void set(BodyId bodyId, BodyAttachmentType<T> type, T value) {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(value, "value");
        }

        @Override
        public <T> Optional<T> remove(BodyId bodyId, BodyAttachmentType<T> type) {
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(type, "type");
            return Optional.empty();
        }

        @Override
        public boolean supports(BodyAttachmentType<?> type) {
            Objects.requireNonNull(type, "type");
            return false;
        }
    };

    <T> Optional<T> get(BodyId bodyId, BodyAttachmentType<T> type);

    <T> Optional<T> getOrCreate(BodyId bodyId, BodyAttachmentType<T> type);

    <T> void set(BodyId bodyId, BodyAttachmentType<T> type, T value);

    <T> Optional<T> remove(BodyId bodyId, BodyAttachmentType<T> type);

    boolean supports(BodyAttachmentType<?> type);

    /**
     * By default both markDirty overloads only reject null arguments and record nothing;
     * implementations that track changes override them.
     */
    default void markDirty(BodyId bodyId, BodyAttachmentType<?> type) {
        Objects.requireNonNull(bodyId, "bodyId");
        Objects.requireNonNull(type, "type");
    }

    default void markDirty(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
    }
}
