// Stand-in for Create's com.simibubi.create.content.contraptions.Contraption: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A group of blocks taken out of the world to move as one. Blocks are kept by their position
 * relative to the anchor (the first block collected).
 */
public abstract class Contraption {
    protected final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    protected BlockPos anchor;
    protected AbstractContraptionEntity entity;

    /** Collects the blocks for this contraption; false when there is nothing to move. */
    public abstract boolean assemble(Level world, BlockPos pos) throws AssemblyException;

    /** The type this contraption is written with, and made again by in fromNBT. */
    public abstract ContraptionType getType();

    /** A contraption of the written type, holding the written blocks and anchor. */
    public static Contraption fromNBT(Level world, CompoundTag nbt) {
        Contraption contraption = ContraptionType.fromType(nbt.getString("Type"));
        contraption.readNBT(world, nbt);
        return contraption;
    }

    /** The type, each block (its position relative to the anchor and its state) and the anchor. */
    public CompoundTag writeNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("Type", getType().id);
        ListTag blockList = new ListTag();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            CompoundTag block = new CompoundTag();
            block.put("Pos", NbtUtils.writeBlockPos(entry.getKey()));
            block.put("State", NbtUtils.writeBlockState(entry.getValue()));
            blockList.add(block);
        }
        nbt.put("Blocks", blockList);
        nbt.put("Anchor", NbtUtils.writeBlockPos(anchor));
        return nbt;
    }

    public void readNBT(Level world, CompoundTag nbt) {
        blocks.clear();
        ListTag blockList = nbt.getList("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            blocks.put(NbtUtils.readBlockPos(block, "Pos").orElseThrow(),
                    NbtUtils.readBlockState(world.registryAccess().lookupOrThrow(Registries.BLOCK), block.getCompound("State")));
        }
        anchor = NbtUtils.readBlockPos(nbt, "Anchor").orElseThrow();
    }

    /**
     * Collects the structure starting at start: the non-air block there. Blocks are only joined
     * to it through attachments (glue, chassis), which are not modelled here, so the structure is
     * that one block. Throws when it cannot be moved (start is the excluded position).
     */
    protected boolean searchMovedStructure(Level world, BlockPos start, BlockPos excluded) throws AssemblyException {
        blocks.clear();
        anchor = start.immutable();
        if (start.equals(excluded)) {
            throw new AssemblyException("Cannot move the controlling block itself");
        }
        BlockState state = world.getBlockState(start);
        if (state.isAir()) {
            return false;
        }
        blocks.put(BlockPos.ZERO, state);
        return true;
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
