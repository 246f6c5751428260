/*
 * A blueprint reference to a sub-level, made of a non-negative id and the UUID of its source, with
 * NBT save and load. As with the block reference, construction throws on invalid fields, while
 * fromTag returns empty.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record SynaxisBlueprintSubLevelRef(int subLevelId, UUID sourceUuid) {
    private static final String SUB_LEVEL_ID_TAG = "sub_level_id";
    private static final String SOURCE_UUID_TAG = "source_uuid";

    public SynaxisBlueprintSubLevelRef {
        if (subLevelId < 0) {
            throw new IllegalArgumentException("Blueprint sub-level ref requires a non-negative sub-level id");
        }
        if (sourceUuid == null) {
            throw new IllegalArgumentException("Blueprint sub-level ref requires a source UUID");
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(SUB_LEVEL_ID_TAG, subLevelId);
        tag.putUUID(SOURCE_UUID_TAG, sourceUuid);
        return tag;
    }

    public static Optional<SynaxisBlueprintSubLevelRef> fromTag(CompoundTag tag) {
        // Both the int id and the UUID entry must be present, or nothing is built.
        if (tag == null || !tag.contains(SUB_LEVEL_ID_TAG, Tag.TAG_INT) || !tag.hasUUID(SOURCE_UUID_TAG))
            return Optional.empty();
        int subLevelId = tag.getInt(SUB_LEVEL_ID_TAG);
        // The sign check comes before construction, so a stored negative id yields empty rather
        // than an IllegalArgumentException.
        if (subLevelId < 0) return Optional.empty();
        return Optional.of(new SynaxisBlueprintSubLevelRef(subLevelId, tag.getUUID(SOURCE_UUID_TAG)));
    }
}
