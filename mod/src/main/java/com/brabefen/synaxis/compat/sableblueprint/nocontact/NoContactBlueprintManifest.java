/*
 * Holds the body-ref pairs saved with a blueprint and converts them to and from NBT shaped as
 * {version, entries:[{body_a_ref, body_b_ref}]}. Every construction passes through normalize, so
 * the list is immutable, has no null entries, and holds each unordered pair at most once. fromTag
 * rejects any other version, skips malformed entries, and returns empty when no entry survives.
 * Callers therefore never see an empty manifest from parsing.
 */
package com.brabefen.synaxis.compat.sableblueprint.nocontact;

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

public record NoContactBlueprintManifest(List<Entry> entries) {
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/no_contact");
    /**
     * fromTag rejects any other value. A missing version key reads as 0 and is rejected as well.
     */
    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String ENTRIES_TAG = "entries";
    private static final String BODY_A_REF_TAG = "body_a_ref";
    private static final String BODY_B_REF_TAG = "body_b_ref";

    /**
     * Normalizing here means both the save path and the parse path get the same deduplication.
     */
    public NoContactBlueprintManifest {
        entries = normalize(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VERSION_TAG, VERSION);
        ListTag entryTags = new ListTag();
        for (Entry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.put(BODY_A_REF_TAG, entry.bodyARef().toTag());
            entryTag.put(BODY_B_REF_TAG, entry.bodyBRef().toTag());
            entryTags.add(entryTag);
        }
        tag.put(ENTRIES_TAG, entryTags);
        return tag;
    }

    public static Optional<NoContactBlueprintManifest> fromTag(CompoundTag tag) {
        // getInt returns 0 for an absent key, so a tag without a version fails this check.
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return Optional.empty();
        }
        List<Entry> entries = new ArrayList<>();
        // Requesting compound elements yields an empty list when the key is missing or holds
        // another element type, so the loop simply does nothing.
        ListTag entryTags = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < entryTags.size(); i++) {
            CompoundTag entryTag = entryTags.getCompound(i);
            // A malformed entry is skipped rather than failing the whole manifest.
            if (!entryTag.contains(BODY_A_REF_TAG, Tag.TAG_COMPOUND) || !entryTag.contains(BODY_B_REF_TAG, Tag.TAG_COMPOUND)) {
                continue;
            }
            Optional<SynaxisBlueprintSubLevelRef> bodyARef = SynaxisBlueprintSubLevelRef.fromTag(entryTag.getCompound(BODY_A_REF_TAG));
            Optional<SynaxisBlueprintSubLevelRef> bodyBRef = SynaxisBlueprintSubLevelRef.fromTag(entryTag.getCompound(BODY_B_REF_TAG));
            if (bodyARef.isPresent() && bodyBRef.isPresent()) {
                entries.add(new Entry(bodyARef.get(), bodyBRef.get()));
            }
        }
        NoContactBlueprintManifest manifest = new NoContactBlueprintManifest(entries);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Deduplicates by the order-independent key, keeping each key's first position but its last
     * entry. For example, (A,B), (B,A), (A,C) gives keys a:b, a:b, a:c, and the result is two
     * entries: (B,A) in the first slot and (A,C) in the second.
     */
    private static List<Entry> normalize(List<Entry> entries) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        Map<String, Entry> unique = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            unique.put(entry.normalizedKey(), entry);
        }
        return List.copyOf(unique.values());
    }

    public record Entry(SynaxisBlueprintSubLevelRef bodyARef, SynaxisBlueprintSubLevelRef bodyBRef) {
        /**
         * Rejects null refs so that normalizedKey can dereference both refs safely.
         */
        public Entry {
            if (bodyARef == null || bodyBRef == null) {
                throw new IllegalArgumentException("No-contact blueprint entry requires two sub-level refs");
            }
        }

        /**
         * Orders the two source UUID strings lexicographically, so (A,B) and (B,A) produce the
         * same key. A pair with the same body on both sides yields "a:a".
         */
        private String normalizedKey() {
            String a = bodyARef.sourceUuid().toString();
            String b = bodyBRef.sourceUuid().toString();
            return a.compareTo(b) <= 0 ? a + ":" + b : b + ":" + a;
        }
    }
}
