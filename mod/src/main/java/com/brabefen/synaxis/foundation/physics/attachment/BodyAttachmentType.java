/*
 * Holds immutable descriptors for one kind of body attachment: id, value class, lifetime, thread
 * model, optional factory, schema version and a ground-body flag. A descriptor can only be made
 * through Builder. Builder starts from defaults (TRANSIENT, GAME_THREAD_ONLY, version 1, ground
 * body not allowed), and build passes itself to the private constructor, which copies each field
 * and checks them.
 */
package com.brabefen.synaxis.foundation.physics.attachment;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Immutable registration metadata for a typed body-attachment value.
 */
public final class BodyAttachmentType<T> {
    private final ResourceLocation id;
    private final Class<T> valueClass;
    private final BodyAttachmentLifetime lifetime;
    private final BodyAttachmentThreadModel threadModel;
    /**
     * Null when the builder never had a factory set; factory() exposes this as an empty Optional.
     */
    private final Supplier<? extends T> factory;
    private final int schemaVersion;
    private final boolean allowGroundBody;

    private BodyAttachmentType(Builder<T> builder) {
        this.id = Objects.requireNonNull(builder.id, "id");
        this.valueClass = Objects.requireNonNull(builder.valueClass, "valueClass");
        this.lifetime = Objects.requireNonNull(builder.lifetime, "lifetime");
        this.threadModel = Objects.requireNonNull(builder.threadModel, "threadModel");
        this.factory = builder.factory;
        this.schemaVersion = builder.schemaVersion;
        this.allowGroundBody = builder.allowGroundBody;
        // Checked here rather than in the builder setter, so schemaVersion(0) is accepted and only
        // build() throws IllegalArgumentException.
        if (schemaVersion < 1) {
            throw new IllegalArgumentException("schemaVersion must be at least 1");
        }
    }

    /**
     * id and valueClass are required up front and cannot be changed later; every other setting has
     * a default.
     */
    public static <T> Builder<T> builder(ResourceLocation id, Class<T> valueClass) {
        return new Builder<>(id, valueClass);
    }

    public ResourceLocation id() {
        return id;
    }

    public Class<T> valueClass() {
        return valueClass;
    }

    public BodyAttachmentLifetime lifetime() {
        return lifetime;
    }

    public BodyAttachmentThreadModel threadModel() {
        return threadModel;
    }

    public Optional<Supplier<? extends T>> factory() {
        return Optional.ofNullable(factory);
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    /** Ground body permission is descriptor metadata; callers still pass access explicitly. */
    public boolean allowGroundBody() {
        return allowGroundBody;
    }

    /**
     * Mutable and not synchronized. A builder may be built more than once, and each built
     * descriptor copies the values it had at that moment.
     */
    public static final class Builder<T> {
        private final ResourceLocation id;
        private final Class<T> valueClass;
        /**
         * With no call to a lifetime setter, the type is TRANSIENT.
         */
        private BodyAttachmentLifetime lifetime = BodyAttachmentLifetime.TRANSIENT;
        private BodyAttachmentThreadModel threadModel = BodyAttachmentThreadModel.GAME_THREAD_ONLY;
        private Supplier<? extends T> factory;
        private int schemaVersion = 1;
        private boolean allowGroundBody;

        private Builder(ResourceLocation id, Class<T> valueClass) {
            this.id = Objects.requireNonNull(id, "id");
            this.valueClass = Objects.requireNonNull(valueClass, "valueClass");
        }

        public Builder<T> lifetime(BodyAttachmentLifetime lifetime) {
            this.lifetime = Objects.requireNonNull(lifetime, "lifetime");
            return this;
        }

        public Builder<T> transientLifetime() {
            return lifetime(BodyAttachmentLifetime.TRANSIENT);
        }

        public Builder<T> persistentLifetime() {
            return lifetime(BodyAttachmentLifetime.PERSISTENT);
        }

        public Builder<T> threadModel(BodyAttachmentThreadModel threadModel) {
            this.threadModel = Objects.requireNonNull(threadModel, "threadModel");
            return this;
        }

        /**
         * A null factory is rejected, so the only way to get a type without a factory is to never
         * call this setter.
         */
        public Builder<T> factory(Supplier<? extends T> factory) {
            this.factory = Objects.requireNonNull(factory, "factory");
            return this;
        }

        /**
         * Stores any int without checking; a value below 1 fails later when build() runs.
         */
        public Builder<T> schemaVersion(int schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder<T> allowGroundBody(boolean allowGroundBody) {
            this.allowGroundBody = allowGroundBody;
            return this;
        }

        public BodyAttachmentType<T> build() {
            return new BodyAttachmentType<>(this);
        }
    }
}
