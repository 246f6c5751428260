/*
 * Holds the welds a blueprint carries and converts them to and from an NBT compound made of a
 * version number and an entry list. Construction always normalizes the list: null or empty input
 * becomes an empty list, null entries are dropped, and entries sharing a weld id and both source
 * UUIDs collapse into one. Each Entry repairs its own fields on creation by filling defaults for
 * missing values, copying vectors, normalizing quaternions, and clearing options that its mode
 * does not use. Reading tolerates bad data by skipping entries that lack ids or refs and by
 * falling back to FIXED for unknown modes.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record WeldBlueprintManifest(List<Entry> entries) {
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/weld_constraints");
    /**
     * Written into every tag and compared exactly on read, so a tag with any other version, or
     * none, is ignored as a whole.
     */
    private static final int VERSION = 1;
    private static final String VERSION_TAG = "version";
    private static final String ENTRIES_TAG = "entries";
    private static final String WELD_ID_TAG = "weld_id";
    private static final String MODE_TAG = "mode";
    private static final String BODY_A_REF_TAG = "body_a_ref";
    private static final String BODY_B_REF_TAG = "body_b_ref";
    private static final String ANCHOR_A_TAG = "anchor_a";
    private static final String ANCHOR_B_TAG = "anchor_b";
    private static final String ORIENTATION_TAG = "orientation";
    private static final String FRAME_A_TAG = "frame_a";
    private static final String FRAME_B_TAG = "frame_b";
    private static final String NORMAL_A_TAG = "normal_a";
    private static final String NORMAL_B_TAG = "normal_b";
    private static final String CONTACTS_ENABLED_TAG = "contacts_enabled";
    private static final String ANGULAR_LIMIT_TAG = "angular_limit";
    private static final String LINEAR_LIMIT_TAG = "linear_limit";

    public WeldBlueprintManifest {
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
            entryTag.putUUID(WELD_ID_TAG, entry.weldId());
            entryTag.putString(MODE_TAG, entry.mode().name());
            entryTag.put(BODY_A_REF_TAG, entry.bodyARef().toTag());
            entryTag.put(BODY_B_REF_TAG, entry.bodyBRef().toTag());
            entryTag.put(ANCHOR_A_TAG, WeldConstraintSavedData.writeVector(entry.anchorA()));
            entryTag.put(ANCHOR_B_TAG, WeldConstraintSavedData.writeVector(entry.anchorB()));
            entryTag.put(ORIENTATION_TAG, WeldConstraintSavedData.writeQuaternion(entry.orientation()));
            entryTag.put(FRAME_A_TAG, WeldConstraintSavedData.writeQuaternion(entry.frameA()));
            entryTag.put(FRAME_B_TAG, WeldConstraintSavedData.writeQuaternion(entry.frameB()));
            entryTag.put(NORMAL_A_TAG, WeldConstraintSavedData.writeVector(entry.normalA()));
            entryTag.put(NORMAL_B_TAG, WeldConstraintSavedData.writeVector(entry.normalB()));
            entryTag.putBoolean(CONTACTS_ENABLED_TAG, entry.contactsEnabled());
            // Limits are written only when present, so an absent limit key means the entry has no
            // limit.
            entry.angularLimit().ifPresent(
                    limit -> entryTag.put(ANGULAR_LIMIT_TAG, WeldConstraintSavedData.writeAngularLimit(limit)));
            entry.linearLimit().ifPresent(
                    limit -> entryTag.put(LINEAR_LIMIT_TAG, WeldConstraintSavedData.writeLinearLimit(limit)));
            entryTags.add(entryTag);
        }
        tag.put(ENTRIES_TAG, entryTags);
        return tag;
    }

    public static Optional<WeldBlueprintManifest> fromTag(CompoundTag tag) {
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return Optional.empty();
        }
        List<Entry> entries = new ArrayList<>();
        // With the compound element type, a missing key or a list of another element type reads as
        // an empty list, which yields no entries.
        ListTag entryTags = tag.getList(ENTRIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < entryTags.size(); i++) {
            readEntry(entryTags.getCompound(i)).ifPresent(entries::add);
        }
        // Building through the constructor collapses duplicates before the emptiness check.
        WeldBlueprintManifest manifest = new WeldBlueprintManifest(entries);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    private static Optional<Entry> readEntry(CompoundTag tag) {
        // Only the weld id and both body refs are checked. The other fields are passed to their
        // readers even when their keys are absent.
        if (tag == null
                || !tag.hasUUID(WELD_ID_TAG)
                || !tag.contains(BODY_A_REF_TAG, Tag.TAG_COMPOUND)
                || !tag.contains(BODY_B_REF_TAG, Tag.TAG_COMPOUND)) {
            return Optional.empty();
        }
        Optional<SynaxisBlueprintSubLevelRef> bodyARef = SynaxisBlueprintSubLevelRef.fromTag(tag.getCompound(BODY_A_REF_TAG));
        Optional<SynaxisBlueprintSubLevelRef> bodyBRef = SynaxisBlueprintSubLevelRef.fromTag(tag.getCompound(BODY_B_REF_TAG));
        if (bodyARef.isEmpty() || bodyBRef.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Entry(
                tag.getUUID(WELD_ID_TAG),
                readMode(tag.getString(MODE_TAG)),
                bodyARef.get(),
                bodyBRef.get(),
                WeldConstraintSavedData.readVector(tag.getCompound(ANCHOR_A_TAG)),
                WeldConstraintSavedData.readVector(tag.getCompound(ANCHOR_B_TAG)),
                WeldConstraintSavedData.readQuaternion(tag.getCompound(ORIENTATION_TAG)),
                WeldConstraintSavedData.readQuaternion(tag.getCompound(FRAME_A_TAG)),
                WeldConstraintSavedData.readQuaternion(tag.getCompound(FRAME_B_TAG)),
                WeldConstraintSavedData.readVector(tag.getCompound(NORMAL_A_TAG)),
                WeldConstraintSavedData.readVector(tag.getCompound(NORMAL_B_TAG)),
                tag.getBoolean(CONTACTS_ENABLED_TAG),
                WeldConstraintSavedData.readAngularLimit(tag.getCompound(ANGULAR_LIMIT_TAG)),
                WeldConstraintSavedData.readLinearLimit(tag.getCompound(LINEAR_LIMIT_TAG))
        ));
    }

    /**
     * Any name that is not a constant of the enum, including a missing one, falls back to FIXED
     * instead of discarding the entry.
     */
    private static WeldConstraintMode readMode(String value) {
        try {
            return WeldConstraintMode.valueOf(value);
        } catch (IllegalArgumentException exception) {
            return WeldConstraintMode.FIXED;
        }
    }

    private static List<Entry> normalize(List<Entry> entries) {
        if (entries == null || entries.isEmpty()) {
            return List.of();
        }
        // Example: for entries w1, w2, w1b, where w1b shares w1's key, the result is [w1b, w2];
        // the later entry replaces w1 but keeps w1's position.
        Map<String, Entry> unique = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry != null) {
                unique.put(entry.normalizedKey(), entry);
            }
        }
        // List.copyOf returns an unmodifiable list, so entries() cannot be changed after
        // construction.
        return List.copyOf(unique.values());
    }

    public record Entry(
            UUID weldId,
            WeldConstraintMode mode,
            SynaxisBlueprintSubLevelRef bodyARef,
            SynaxisBlueprintSubLevelRef bodyBRef,
            Vector3dc anchorA,
            Vector3dc anchorB,
            Quaterniondc orientation,
            Quaterniondc frameA,
            Quaterniondc frameB,
            Vector3dc normalA,
            Vector3dc normalB,
            boolean contactsEnabled,
            Optional<WeldAngularLimit> angularLimit,
            Optional<WeldLinearLimit> linearLimit
    ) {
        public Entry {
            // A missing weld id is replaced by a random one, so entries without ids will not
            // collapse with each other in normalize.
            weldId = weldId == null ? UUID.randomUUID() : weldId;
            mode = mode == null ? WeldConstraintMode.FIXED : mode;
            // Body refs have no default; they are needed both for placement and for the duplicate
            // key.
            if (bodyARef == null || bodyBRef == null) {
                throw new IllegalArgumentException("Weld blueprint entry requires two sub-level refs");
            }
            // Vectors and quaternions are copied so that later changes to the caller's objects do
            // not alter the entry. Quaternions are also normalized, and null inputs become the
            // zero vector or the identity rotation.
            anchorA = anchorA == null ? new Vector3d() : new Vector3d(anchorA);
            anchorB = anchorB == null ? new Vector3d() : new Vector3d(anchorB);
            orientation = orientation == null ? new Quaterniond() : new Quaterniond(orientation).normalize();
            frameA = frameA == null ? new Quaterniond() : new Quaterniond(frameA).normalize();
            frameB = frameB == null ? new Quaterniond() : new Quaterniond(frameB).normalize();
            // A missing normal defaults to the +X unit vector.
            normalA = normalA == null ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(normalA);
            normalB = normalB == null ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(normalB);
            // Contacts are forced off in FIXED mode, whatever the input says.
            contactsEnabled = mode != WeldConstraintMode.FIXED && contactsEnabled;
            // An angular limit is kept only in HINGE mode and a linear limit only in SLIDER mode.
            // A null Optional becomes empty.
            angularLimit = mode == WeldConstraintMode.HINGE && angularLimit != null ? angularLimit : Optional.empty();
            linearLimit = mode == WeldConstraintMode.SLIDER && linearLimit != null ? linearLimit : Optional.empty();
        }

        private String normalizedKey() {
            // The key joins the weld id with the source UUIDs of both refs, separated by colons.
            // Sub-level ids take no part in it.
            return this.weldId + ":" + bodyARef.sourceUuid() + ":" + bodyBRef.sourceUuid();
        }
    }
}
