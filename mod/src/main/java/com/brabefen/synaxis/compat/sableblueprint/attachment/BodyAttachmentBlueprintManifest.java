/*
 * Versioned NBT form of the attachments saved for each blueprint body. toTag writes a compound
 * with version 1 and a list of bodies, each holding its sub-level ref and its entries of id,
 * schema version and data. fromTag reads this back leniently: it skips malformed bodies and
 * attachments and rejects the whole tag only on a wrong version or when nothing survives. The
 * constructors normalize, so every instance has immutable lists, no bodies without attachments and
 * no duplicates.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public record BodyAttachmentBlueprintManifest(List<BodyAttachmentBlueprintManifest.BodyEntry> bodies) {
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/body_attachments");
    /**
     * Format version of the manifest as a whole, independent of each attachment's own schema
     * version.
     */
    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String BODIES_TAG = "bodies";
    private static final String BODY_REF_TAG = "body_ref";
    private static final String ATTACHMENTS_TAG = "attachments";
    private static final String ID_TAG = "id";
    /**
     * Has the same text as VERSION_TAG, but the two live in different compounds (root and
     * attachment), so they do not clash.
     */
    private static final String ATTACHMENT_VERSION_TAG = "version";
    private static final String DATA_TAG = "data";

    /**
     * Normalizing here means every path, including fromTag, yields a manifest with deduplicated,
     * non-empty bodies.
     */
    public BodyAttachmentBlueprintManifest {
        bodies = normalize(bodies);
    }

    public boolean isEmpty() {
        return bodies.isEmpty();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VERSION_TAG, VERSION);
        ListTag bodyTags = new ListTag();
        for (BodyEntry body : bodies) {
            CompoundTag bodyTag = new CompoundTag();
            bodyTag.put(BODY_REF_TAG, body.bodyRef().toTag());
            ListTag attachmentTags = new ListTag();
            for (AttachmentEntry attachment : body.attachments()) {
                CompoundTag attachmentTag = new CompoundTag();
                attachmentTag.putString(ID_TAG, attachment.id().toString());
                attachmentTag.putInt(ATTACHMENT_VERSION_TAG, attachment.version());
                // Copied so that the written tag shares no mutable state with the record.
                attachmentTag.put(DATA_TAG, attachment.data().copy());
                attachmentTags.add(attachmentTag);
            }
            bodyTag.put(ATTACHMENTS_TAG, attachmentTags);
            bodyTags.add(bodyTag);
        }
        tag.put(BODIES_TAG, bodyTags);
        return tag;
    }

    /**
     * getInt reads a missing version as 0, so such a tag is rejected just like a null tag or a
     * different version.
     */
    public static Optional<BodyAttachmentBlueprintManifest> fromTag(CompoundTag tag) {
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return Optional.empty();
        }

        List<BodyEntry> bodies = new ArrayList<>();
        // A missing key or a list of another element type reads as an empty list, which gives an
        // empty manifest and therefore Optional.empty().
        ListTag bodyTags = tag.getList(BODIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < bodyTags.size(); i++) {
            readBody(bodyTags.getCompound(i)).ifPresent(bodies::add);
        }
        BodyAttachmentBlueprintManifest manifest = new BodyAttachmentBlueprintManifest(bodies);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Empty when the ref is absent or unparseable, or when none of its attachments survive
     * readAttachment.
     */
    private static Optional<BodyEntry> readBody(CompoundTag tag) {
        if (tag == null || !tag.contains(BODY_REF_TAG, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        Optional<SynaxisBlueprintSubLevelRef> bodyRef = SynaxisBlueprintSubLevelRef.fromTag(
                tag.getCompound(BODY_REF_TAG)
        );
        if (bodyRef.isEmpty()) {
            return Optional.empty();
        }

        List<AttachmentEntry> attachments = new ArrayList<>();
        ListTag attachmentTags = tag.getList(ATTACHMENTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < attachmentTags.size(); i++) {
            readAttachment(attachmentTags.getCompound(i)).ifPresent(attachments::add);
        }
        BodyEntry body = new BodyEntry(bodyRef.get(), attachments);
        return body.attachments().isEmpty() ? Optional.empty() : Optional.of(body);
    }

    /**
     * Each field must be present with the right NBT type, the id must parse and the version must
     * be at least 1. Checking here lets bad data be skipped before it reaches the throwing
     * AttachmentEntry constructor.
     */
    private static Optional<AttachmentEntry> readAttachment(CompoundTag tag) {
        if (tag == null
                || !tag.contains(ID_TAG, Tag.TAG_STRING)
                || !tag.contains(ATTACHMENT_VERSION_TAG, Tag.TAG_INT)
                || !tag.contains(DATA_TAG, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(ID_TAG));
        if (id == null) {
            return Optional.empty();
        }
        int version = tag.getInt(ATTACHMENT_VERSION_TAG);
        if (version < 1) {
            return Optional.empty();
        }
        return Optional.of(new AttachmentEntry(id, version, tag.getCompound(DATA_TAG).copy()));
    }

    /**
     * Drops null bodies and bodies without attachments, and keys the rest by source UUID string.
     * With two entries for the same UUID, the later one replaces the earlier but keeps the earlier
     * one's position.
     */
    private static List<BodyEntry> normalize(List<BodyEntry> bodies) {
        if (bodies == null || bodies.isEmpty()) {
            return List.of();
        }
        Map<String, BodyEntry> unique = new LinkedHashMap<>();
        for (BodyEntry body : bodies) {
            if (body == null || body.attachments().isEmpty()) {
                continue;
            }
            unique.put(body.bodyRef().sourceUuid().toString(), body);
        }
        return List.copyOf(unique.values());
    }

    /**
     * A null ref throws, so every body in a manifest has a ref that toTag can write.
     */
    public record BodyEntry(
            SynaxisBlueprintSubLevelRef bodyRef,
            List<AttachmentEntry> attachments
    ) {
        public BodyEntry {
            if (bodyRef == null) {
                throw new IllegalArgumentException("Body attachment blueprint entry requires a body ref");
            }
            attachments = normalizeAttachments(attachments);
        }

        /**
         * Deduplicates by attachment id, and a later entry wins. Nulls are dropped.
         */
        private static List<AttachmentEntry> normalizeAttachments(List<AttachmentEntry> attachments) {
            if (attachments == null || attachments.isEmpty()) {
                return List.of();
            }
            Map<ResourceLocation, AttachmentEntry> unique = new LinkedHashMap<>();
            for (AttachmentEntry attachment : attachments) {
                if (attachment == null) {
                    continue;
                }
                unique.put(attachment.id(), attachment);
            }
            return List.copyOf(unique.values());
        }
    }

    /**
     * Null data becomes an empty compound and non-null data is copied, so the entry never aliases
     * a caller's tag.
     */
    public record AttachmentEntry(
            ResourceLocation id,
            int version,
            CompoundTag data
    ) {
        public AttachmentEntry {
            if (id == null) {
                throw new IllegalArgumentException("Blueprint attachment entry requires an id");
            }
            if (version < 1) {
                throw new IllegalArgumentException("Blueprint attachment entry version must be at least 1");
            }
            data = data == null ? new CompoundTag() : data.copy();
        }
    }
}
