package com.brabefen.synaxis.foundation.nbt;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;

/**
 * NBT helpers shared by Synaxis persistence surfaces.
 *
 * <p>This class contains only stateless serialization utilities.</p>
 */
public final class SynaxisNbt {
    /**
     * Static helpers only; never instantiated.
     */
    private SynaxisNbt() {
    }

    /**
     * Converts a block position to NBT; a null position is written as the origin.
     */
    public static Tag writeBlockPos(BlockPos pos) {
        // A null position is stored as the origin, so a later read cannot tell "unset" from a real
        // block at 0,0,0.
        return NbtUtils.writeBlockPos(pos == null ? BlockPos.ZERO : pos);
    }

    /**
     * Reads the current block-position encoding and older compound/long encodings. Missing or
     * incompatible values are ignored without throwing during NBT decoding.
     */
    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        // Null tag, null or blank key, or an absent key all give an empty result rather than an
        // exception.
        if (tag == null || key == null || key.isBlank() || !tag.contains(key)) {
            return Optional.empty();
        }

        Optional<BlockPos> current = NbtUtils.readBlockPos(tag, key);
        if (current.isPresent()) {
            return current.map(BlockPos::immutable);
        }

        // Fallback for positions saved in older formats: a compound of int coordinates, or a
        // single packed long.
        Tag value = tag.get(key);
        if (value instanceof CompoundTag compound) {
            return readLegacyCompoundBlockPos(compound);
        }

        if (value instanceof LongTag longTag) {
            return Optional.of(BlockPos.of(longTag.getAsLong()).immutable());
        }

        return Optional.empty();
    }

    private static Optional<BlockPos> readLegacyCompoundBlockPos(CompoundTag tag) {
        // Upper-case keys are tried first, so a compound holding both spellings resolves to X/Y/Z.
        if (hasIntCoordinates(tag, "X", "Y", "Z")) {
            return Optional.of(new BlockPos(tag.getInt("X"), tag.getInt("Y"), tag.getInt("Z")).immutable());
        }
        if (hasIntCoordinates(tag, "x", "y", "z")) {
            return Optional.of(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")).immutable());
        }
        return Optional.empty();
    }

    private static boolean hasIntCoordinates(CompoundTag tag, String x, String y, String z) {
        // Only int tags (NBT type 3) count; a coordinate stored as a short, long or string makes
        // the whole compound unreadable.
        return tag.contains(x, 3) && tag.contains(y, 3) && tag.contains(z, 3);
    }
}
