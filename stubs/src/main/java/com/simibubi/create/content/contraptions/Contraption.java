// Stand-in for Create's com.simibubi.create.content.contraptions.Contraption: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A group of blocks taken out of the world to move as one. Blocks are kept by their position
 * relative to the anchor (the first block collected).
 */
public abstract class Contraption {
    /** Most blocks one contraption collects. */
    public static final int MAX_BLOCKS = 2048;

    protected final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    protected BlockPos anchor;
    protected AbstractContraptionEntity entity;

    /** Collects the blocks for this contraption; false when there is nothing to move. */
    public abstract boolean assemble(Level world, BlockPos pos) throws AssemblyException;

    /**
     * Collects the non-air block at start and every non-air block connected to it face by face,
     * never the blocks in excluded. Throws when more than MAX_BLOCKS would be collected.
     */
    protected boolean searchMovedStructure(Level world, BlockPos start, BlockPos excluded) throws AssemblyException {
        blocks.clear();
        anchor = start.immutable();
        if (world.getBlockState(start).isAir()) {
            return false;
        }
        Deque<BlockPos> frontier = new ArrayDeque<>();
        java.util.Set<BlockPos> visited = new java.util.HashSet<>();
        frontier.add(start.immutable());
        visited.add(start.immutable());
        if (excluded != null) {
            visited.add(excluded.immutable());
        }
        while (!frontier.isEmpty()) {
            BlockPos pos = frontier.poll();
            BlockState state = world.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            if (blocks.size() >= MAX_BLOCKS) {
                throw new AssemblyException("Structure too large (over " + MAX_BLOCKS + " blocks)");
            }
            blocks.put(pos.subtract(anchor), state);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (visited.add(next)) {
                    frontier.add(next);
                }
            }
        }
        return !blocks.isEmpty();
    }

    /** Takes the collected blocks out of the world (anchor moved by offset). */
    public void removeBlocksFromWorld(Level world, BlockPos offset) {
        for (BlockPos local : blocks.keySet()) {
            BlockPos pos = anchor.offset(local).offset(offset);
            world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        }
    }

    /** Puts the collected blocks back with the anchor at the given position. */
    public void addBlocksToWorld(Level world, BlockPos newAnchor) {
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            world.setBlock(newAnchor.offset(entry.getKey()), entry.getValue(), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
        }
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return Collections.unmodifiableMap(blocks);
    }

    public BlockPos getAnchor() {
        return anchor;
    }

    public AbstractContraptionEntity getEntity() {
        return entity;
    }

    public void onEntityCreated(AbstractContraptionEntity entity) {
        this.entity = entity;
    }
}
