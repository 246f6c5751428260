/*
 * Converts one attachment type between its live value and blueprint NBT. save gives the tag to
 * store, or empty to skip the attachment. paste receives that tag together with the schema version
 * it was saved under and gives back the value, or empty to apply nothing.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.foundation.physics.attachment.PortableBodyAttachmentSerializer;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public interface BodyAttachmentBlueprintMapper<T> {
    Optional<CompoundTag> save(BodyAttachmentCopyContext context, T value);

    Optional<T> paste(BodyAttachmentPasteContext context, CompoundTag data, int version);

    /**
     * Adapts a portable serializer unchanged, using the context's registries. A null result from
     * save becomes empty, and tags are copied in both directions, so the serializer never shares a
     * tag with the blueprint.
     */
    static <T> BodyAttachmentBlueprintMapper<T> rawClone(PortableBodyAttachmentSerializer<T> serializer) {
        Objects.requireNonNull(serializer, "serializer");
        return new BodyAttachmentBlueprintMapper<>() {
            @Override
            public Optional<CompoundTag> save(BodyAttachmentCopyContext context, T value) {
                Objects.requireNonNull(context, "context");
                Objects.requireNonNull(value, "value");
                CompoundTag tag = serializer.save(value, context.registries());
                return tag == null ? Optional.empty() : Optional.of(tag.copy());
            }

            @Override
            public Optional<T> paste(BodyAttachmentPasteContext context, CompoundTag data, int version) {
                Objects.requireNonNull(context, "context");
                Objects.requireNonNull(data, "data");
                return Optional.ofNullable(serializer.load(data.copy(), version, context.registries()));
            }
        };
    }
}
