/*
 * A blueprint reference to one block, made of a non-negative sub-level id and a position local to
 * that sub-level, that can be saved to and read back from NBT. The constructor throws on bad
 * input. fromTag reports bad input as an empty Optional instead.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import com.brabefen.synaxis.foundation.nbt.SynaxisNbt;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record SynaxisBlueprintBlockRef(int subLevelId, BlockPos localPos) {
    private static final String SUB_LEVEL_ID_TAG = "sub_level_id";
    private static final String LOCAL_POS_TAG = "local_pos";

    public SynaxisBlueprintBlockRef {
        if (subLevelId < 0) {
            throw new IllegalArgumentException("Blueprint block ref requires a non-negative sub-level id");
        }
        // A null position is normalised to BlockPos.ZERO, and a mutable position is stored as an
        // immutable copy, so later changes to the caller's object cannot alter the record.
        localPos = localPos == null ? BlockPos.ZERO : localPos.immutable();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(SUB_LEVEL_ID_TAG, subLevelId);
        tag.put(LOCAL_POS_TAG, SynaxisNbt.writeBlockPos(localPos));
        return tag;
    }

    public static Optional<SynaxisBlueprintBlockRef> fromTag(CompoundTag tag) {
        // Rejects a null tag, or one whose id is missing or not an int, before any other read.
        if (tag == null || !tag.contains(SUB_LEVEL_ID_TAG, Tag.TAG_INT)) return Optional.empty();
        var localPos = SynaxisNbt.readBlockPos(tag, LOCAL_POS_TAG);
        if (localPos.isEmpty()) return Optional.empty();
        int subLevelId = tag.getInt(SUB_LEVEL_ID_TAG);
        // Checking the sign here keeps fromTag from ever reaching the constructor's exception; a
        // stored id of -1, for example, gives an empty result.
        if (subLevelId < 0) return Optional.empty();
        return Optional.of(new SynaxisBlueprintBlockRef(subLevelId, localPos.get()));
    }
}
