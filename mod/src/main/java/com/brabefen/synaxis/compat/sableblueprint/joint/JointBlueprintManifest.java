/*
 * Holds the joint connection intents saved in a blueprint and converts them to and from NBT. Each
 * entry pairs an owner block ref with a target block ref, two directions and an optional expected
 * sub-level ref. The constructor keeps at most one entry per owner. toTag writes a versioned list,
 * and fromTag reads it back, tolerating missing direction fields and a missing sub-level ref. An
 * empty result from fromTag means there is nothing to restore.
 */
package com.brabefen.synaxis.compat.sableblueprint.joint;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public record JointBlueprintManifest(List<Entry> entries) {
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/joints");

    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String ENTRIES_TAG = "entries";
    private static final String OWNER_REF_TAG = "owner_ref";
    private static final String TARGET_REF_TAG = "target_ref";
    private static final String DIRECTION_TAG = "direction";
    private static final String ALIGNMENT_DIRECTION_TAG = "alignment_direction";
    /**
     * Optional key: it is written only when the entry carries an expected sub-level ref.
     */
    private static final String EXPECTED_SUB_LEVEL_REF_TAG = "expected_sub_level_ref";

    /**
     * Every instance, from capture or from fromTag, ends up with one entry per owner ref.
     */
    public JointBlueprintManifest {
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
            entryTag.put(OWNER_REF_TAG, entry.ownerRef().toTag());
            entryTag.put(TARGET_REF_TAG, entry.targetRef().toTag());
            entryTag.putString(DIRECTION_TAG, entry.direction().getName());
            entryTag.putString(ALIGNMENT_DIRECTION_TAG, entry.alignmentDirection().getName());
            // The key is omitted instead of written empty, and fromTag reads its absence as
            // Optional.empty().
            entry.expectedSubLevelRef().ifPresent(ref -> entryTag.put(EXPECTED_SUB_LEVEL_REF_TAG, ref.toTag()));
            entryTags.add(entryTag);
        }
        tag.put(ENTRIES_TAG, entryTags);
        return tag;
    }

    public static Optional<JointBlueprintManifest> fromTag(CompoundTag tag) {
        // A missing version reads as 0 and is rejected, like any value other than 1.
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return Optional.empty();
        }

        List<Entry> entries = new ArrayList<>();
        ListTag entryTags = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < entryTags.size(); i++) {
            CompoundTag entryTag = entryTags.getCompound(i);
            // Only the two block refs are required; the other fields fall back to defaults in the
            // Entry constructor.
            if (!entryTag.contains(OWNER_REF_TAG, Tag.TAG_COMPOUND)
                    || !entryTag.contains(TARGET_REF_TAG, Tag.TAG_COMPOUND)) {
                continue;
            }

            Optional<SynaxisBlueprintBlockRef> ownerRef = SynaxisBlueprintBlockRef.fromTag(
                    entryTag.getCompound(OWNER_REF_TAG)
            );
            Optional<SynaxisBlueprintBlockRef> targetRef = SynaxisBlueprintBlockRef.fromTag(
                    entryTag.getCompound(TARGET_REF_TAG)
            );
            if (ownerRef.isEmpty() || targetRef.isEmpty()) {
                continue;
            }

            // A missing or unknown name gives null here, and the Entry constructor turns it into
            // UP.
            Direction direction = Direction.byName(entryTag.getString(DIRECTION_TAG));
            Direction alignmentDirection = Direction.byName(entryTag.getString(ALIGNMENT_DIRECTION_TAG));
            Optional<SynaxisBlueprintSubLevelRef> expectedSubLevelRef =
                    entryTag.contains(EXPECTED_SUB_LEVEL_REF_TAG, Tag.TAG_COMPOUND)
                            ? SynaxisBlueprintSubLevelRef.fromTag(entryTag.getCompound(EXPECTED_SUB_LEVEL_REF_TAG))
                            : Optional.empty();
            // No try is needed: the refs were checked just above, and the constructor throws only
            // for null refs.
            entries.add(new Entry(ownerRef.get(), targetRef.get(), direction, alignmentDirection, expectedSubLevelRef));
        }

        JointBlueprintManifest manifest = new JointBlueprintManifest(entries);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Null or empty input becomes an immutable empty list; null elements are dropped.
     */
    private static List<Entry> normalize(List<Entry> entries) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }

        Map<SynaxisBlueprintBlockRef, Entry> unique = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry == null) {
                continue;
            }
            // put replaces an earlier entry for the same owner, so the last one wins but keeps the
            // first one's position in the order.
            unique.put(entry.ownerRef(), entry);
        }
        return List.copyOf(unique.values());
    }

    public record Entry(
            SynaxisBlueprintBlockRef ownerRef,
            SynaxisBlueprintBlockRef targetRef,
            Direction direction,
            Direction alignmentDirection,
            Optional<SynaxisBlueprintSubLevelRef> expectedSubLevelRef
    ) {
        /**
         * Both block refs are required; the other three components are defaulted instead of
         * rejected.
         */
        public Entry {
            if (ownerRef == null) {
                throw new IllegalArgumentException("Joint blueprint entry requires an owner block ref");
            }
            if (targetRef == null) {
                throw new IllegalArgumentException("Joint blueprint entry requires a target block ref");
            }
            // For example, an entry read from a tag without direction keys gets UP for both
            // directions.
            direction = direction == null ? Direction.UP : direction;
            alignmentDirection = alignmentDirection == null ? Direction.UP : alignmentDirection;
            expectedSubLevelRef = expectedSubLevelRef == null ? Optional.empty() : expectedSubLevelRef;
        }
    }
}
