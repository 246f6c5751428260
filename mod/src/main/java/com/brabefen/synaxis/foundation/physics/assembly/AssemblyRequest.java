/*
 * Describes what to assemble: an anchor position, the block set, a retained volume and options.
 * The constructor normalises the input, making positions immutable, dropping duplicates while
 * keeping first-seen order, and rejecting nulls and empty sets. The of factories derive the
 * retained volume from the blocks through BlockVolume.fromBlocks and fall back to default options.
 */
package com.brabefen.synaxis.foundation.physics.assembly;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;

public record AssemblyRequest(BlockPos anchor, Collection<BlockPos> blocks, BlockVolume retainedVolume, AssemblyOptions options) {
    public AssemblyRequest {
        anchor = Objects.requireNonNull(anchor, "anchor").immutable();
        blocks = sanitizeBlocks(blocks);
        retainedVolume = Objects.requireNonNull(retainedVolume, "retainedVolume");
        options = Objects.requireNonNull(options, "options");
    }

    public static AssemblyRequest of(BlockPos anchor, Collection<BlockPos> blocks) {
        return AssemblyRequest.of(anchor, blocks, AssemblyOptions.defaults());
    }

    public static AssemblyRequest of(BlockPos anchor, Collection<BlockPos> blocks, AssemblyOptions options) {
        BlockVolume retainedVolume = BlockVolume.fromBlocks(blocks);
        // A null volume from fromBlocks is reported as an empty-block error before the constructor
        // runs.
        if (retainedVolume == null) {
            throw new IllegalArgumentException("blocks must not be empty");
        }
        return new AssemblyRequest(anchor, blocks, retainedVolume, options);
    }

    private static Collection<BlockPos> sanitizeBlocks(Collection<BlockPos> blocks) {
        Objects.requireNonNull(blocks, "blocks");
        // LinkedHashSet keeps the first occurrence in insertion order, so [A, B, A] becomes [A,
        // B].
        LinkedHashSet<BlockPos> unique = new LinkedHashSet<>();
        for (BlockPos block : blocks) {
            unique.add(Objects.requireNonNull(block, "blocks contains null").immutable());
        }
        if (unique.isEmpty()) {
            throw new IllegalArgumentException("blocks must not be empty");
        }
        // List.copyOf makes the stored collection unmodifiable.
        return List.copyOf(unique);
    }
}
