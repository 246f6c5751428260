// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: a plain replacement written from this program's callers.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A kind of data that can be attached to a holder (an entity, a block entity, a level): how to
 * make its default value, and optionally how to save it (codec) and sync it (stream codec).
 *
 * @param <T> the attached value's type
 */
public final class AttachmentType<T> {
    private final Function<IAttachmentHolder, T> defaultValueSupplier;
    private final Codec<T> serializer;
    private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.defaultValueSupplier = builder.defaultValueSupplier;
        this.serializer = builder.serializer;
        this.streamCodec = builder.streamCodec;
        this.copyOnDeath = builder.copyOnDeath;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        Objects.requireNonNull(defaultValueSupplier, "defaultValueSupplier");
        return new Builder<>(holder -> defaultValueSupplier.get());
    }

    public static <T> Builder<T> builder(Function<IAttachmentHolder, T> defaultValueConstructor) {
        return new Builder<>(defaultValueConstructor);
    }

    /** A new default value for this holder. */
    public T createDefault(IAttachmentHolder holder) {
        return defaultValueSupplier.apply(holder);
    }

    /** The codec that saves the value, or null when it is not saved. */
    public Codec<T> serializer() {
        return serializer;
    }

    /** The stream codec that syncs the value to clients, or null when it is not synced. */
    public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public static class Builder<T> {
        private final Function<IAttachmentHolder, T> defaultValueSupplier;
        private Codec<T> serializer;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;
        private boolean copyOnDeath;

        private Builder(Function<IAttachmentHolder, T> defaultValueSupplier) {
            this.defaultValueSupplier = defaultValueSupplier;
        }

        /** Saves the value with this codec. */
        public Builder<T> serialize(Codec<T> codec) {
            this.serializer = Objects.requireNonNull(codec, "codec");
            return this;
        }

        /** Syncs the value to clients with this stream codec. */
        public Builder<T> sync(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = Objects.requireNonNull(streamCodec, "streamCodec");
            return this;
        }

        /** Keeps the value when a player respawns after death. */
        public Builder<T> copyOnDeath() {
            if (serializer == null) {
                throw new IllegalStateException("copyOnDeath needs a serializer");
            }
            this.copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
