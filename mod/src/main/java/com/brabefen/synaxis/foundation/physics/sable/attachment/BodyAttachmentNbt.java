/*
 * Serializes persisted body attachments to and from NBT compounds for saved data. writeBodies
 * stamps a format version and writes a list of body compounds. Each body compound holds a body
 * UUID and a list of attachment compounds, and each attachment compound holds an id, a
 * per-attachment version and a data compound. readBodies accepts only a root whose version equals
 * the current one, and drops any body or attachment compound that is incomplete or invalid instead
 * of failing. A body whose attachments are all dropped is itself dropped, which matches
 * writeBodies never writing a body without attachments.
 */
package com.brabefen.synaxis.foundation.physics.sable.attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

final class BodyAttachmentNbt {
    /**
     * Root format version. A root tag with any other value reads as no bodies, and so does a root
     * with no version, since getInt then yields 0.
     */
    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String BODIES_TAG = "bodies";
    private static final String BODY_UUID_TAG = "body_uuid";
    private static final String ATTACHMENTS_TAG = "attachments";
    private static final String ID_TAG = "id";
    /**
     * Same string as VERSION_TAG, but it lives inside each attachment compound, so the two never
     * collide.
     */
    private static final String ATTACHMENT_VERSION_TAG = "version";
    private static final String DATA_TAG = "data";

    private BodyAttachmentNbt() {
    }

    static void writeBodies(CompoundTag tag, Collection<BodyAttachmentSavedData.PersistedBodyAttachments> bodies) {
        tag.putInt(VERSION_TAG, VERSION);

        var bodyTags = new ListTag();
        for (BodyAttachmentSavedData.PersistedBodyAttachments body : bodies) {
            // Null entries and bodies without attachments are not written, so this writer never
            // produces an empty body entry.
            if (body == null || body.attachments().isEmpty()) {
                continue;
            }
            CompoundTag bodyTag = new CompoundTag();
            bodyTag.putUUID(BODY_UUID_TAG, body.bodyUuid());
            ListTag attachmentTags = new ListTag();
            for (BodyAttachmentSavedData.PersistedAttachment attachment : body.attachments()) {
                CompoundTag attachmentTag = new CompoundTag();
                attachmentTag.putString(ID_TAG, attachment.id().toString());
                attachmentTag.putInt(ATTACHMENT_VERSION_TAG, attachment.version());
                // Copied so the written tag does not share the record's data compound.
                attachmentTag.put(DATA_TAG, attachment.data().copy());
                attachmentTags.add(attachmentTag);
            }
            bodyTag.put(ATTACHMENTS_TAG, attachmentTags);
            bodyTags.add(bodyTag);
        }
        tag.put(BODIES_TAG, bodyTags);
    }

    static List<BodyAttachmentSavedData.PersistedBodyAttachments> readBodies(CompoundTag tag) {
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return List.of();
        }
        List<BodyAttachmentSavedData.PersistedBodyAttachments> bodies = new ArrayList<>();
        // getList yields an empty list when the key is missing or holds another element type, so a
        // malformed root reads as zero bodies.
        ListTag bodyTags = tag.getList(BODIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < bodyTags.size(); i++) {
            readBody(bodyTags.getCompound(i)).ifPresent(bodies::add);
        }
        return bodies;
    }

    private static Optional<BodyAttachmentSavedData.PersistedBodyAttachments> readBody(CompoundTag tag) {
        if (tag == null || !tag.hasUUID(BODY_UUID_TAG)) {
            return Optional.empty();
        }
        UUID bodyUuid = tag.getUUID(BODY_UUID_TAG);
        List<BodyAttachmentSavedData.PersistedAttachment> attachments = new ArrayList<>();
        ListTag attachmentTags = tag.getList(ATTACHMENTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < attachmentTags.size(); i++) {
            readAttachment(attachmentTags.getCompound(i)).ifPresent(attachments::add);
        }
        if (attachments.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new BodyAttachmentSavedData.PersistedBodyAttachments(bodyUuid, attachments));
    }

    private static Optional<BodyAttachmentSavedData.PersistedAttachment> readAttachment(CompoundTag tag) {
        // Each field must exist with the exact NBT type; for example, a version stored as a string
        // fails the TAG_INT check and the entry is skipped.
        if (tag == null
                || !tag.contains(ID_TAG, Tag.TAG_STRING)
                || !tag.contains(ATTACHMENT_VERSION_TAG, Tag.TAG_INT)
                || !tag.contains(DATA_TAG, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        var id = ResourceLocation.tryParse(tag.getString(ID_TAG));
        int version = tag.getInt(ATTACHMENT_VERSION_TAG);
        // Rejects what the PersistedAttachment constructor would throw on: tryParse gives null for
        // an unparseable id, and a version of 0 or below is refused.
        if (id == null || version < 1) {
            return Optional.empty();
        }
        return Optional.of(new BodyAttachmentSavedData.PersistedAttachment(
                id,
                version,
                tag.getCompound(DATA_TAG).copy()
        ));
    }
}
