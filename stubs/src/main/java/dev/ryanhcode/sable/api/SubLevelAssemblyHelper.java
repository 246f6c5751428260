// Stand-in for Sable's dev.ryanhcode.sable.api.SubLevelAssemblyHelper: a plain replacement written from this program's callers.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Turns blocks of a level into a new body: the blocks are moved into a fresh plot and the body's
 * pose puts them back where they were in the world (for blocks on a body, where that body holds them).
 */
public final class SubLevelAssemblyHelper {
    /** Block updates used while moving: tell clients, no neighbour updates, no drops. */
    public static final int MOVE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_MOVE_BY_PISTON;

    private SubLevelAssemblyHelper() {
    }

    /**
     * Assembles the blocks (air is skipped) into a new body of the level. The anchor block lands
     * on the plot's center block. Returns null when there is no server container or no block.
     */
    @Nullable
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks) {
        Level world = level;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(world);
        if (container == null) {
            return null;
        }
        LinkedHashSet<BlockPos> toMove = new LinkedHashSet<>();
        for (BlockPos pos : blocks) {
            if (!world.getBlockState(pos).isAir()) {
                toMove.add(pos.immutable());
            }
        }
        if (toMove.isEmpty()) {
            return null;
        }
        SubLevel parent = container.getContaining(anchor);
        ServerSubLevel subLevel = container.allocateNewSubLevel(new Pose3d());
        BlockPos center = subLevel.getPlot().getCenterBlock();
        AssemblyTransform transform = new AssemblyTransform(level,
                center.getX() - anchor.getX(), center.getY() - anchor.getY(), center.getZ() - anchor.getZ());
        // Plot coordinates map back onto the old positions; blocks that sat on a body are then
        // carried out through that body's pose, so the new body starts where they were.
        if (parent != null && !parent.isRemoved()) {
            subLevel.logicalPose().set(parent.logicalPose());
        }
        subLevel.logicalPose().rotationPoint().add(transform.offsetX(), transform.offsetY(), transform.offsetZ());
        subLevel.lastPose().set(subLevel.logicalPose());
        moveBlocks(level, transform, toMove);
        for (BlockPos pos : toMove) {
            subLevel.getPlot().addBlock(transform.apply(pos));
        }
        subLevel.updateMass();
        return subLevel;
    }

    /**
     * Moves each block (state and block entity data) from the level to its transformed position in
     * the transform's level; then clears the old positions.
     */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        Level from = level;
        Level to = transform.getLevel();
        List<BlockPos> moved = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockState state = from.getBlockState(pos);
            BlockEntity blockEntity = from.getBlockEntity(pos);
            CompoundTag data = blockEntity == null ? null : blockEntity.saveWithoutMetadata(from.registryAccess());
            BlockPos target = transform.apply(pos);
            to.setBlock(target, state, MOVE_FLAGS);
            if (data != null) {
                BlockEntity placed = to.getBlockEntity(target);
                if (placed != null) {
                    placed.loadWithComponents(data, to.registryAccess());
                    placed.setChanged();
                }
            }
            moved.add(pos.immutable());
        }
        for (BlockPos pos : moved) {
            from.removeBlockEntity(pos);
            from.setBlock(pos, Blocks.AIR.defaultBlockState(), MOVE_FLAGS);
        }
    }

    /** Where assembled blocks go: the target level and a block offset. */
    public static final class AssemblyTransform {
        private final ServerLevel level;
        private final int offsetX;
        private final int offsetY;
        private final int offsetZ;

        public AssemblyTransform(ServerLevel level, int offsetX, int offsetY, int offsetZ) {
            this.level = level;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public BlockPos apply(BlockPos pos) {
            return new BlockPos(pos.getX() + offsetX, pos.getY() + offsetY, pos.getZ() + offsetZ);
        }

        public int offsetX() {
            return offsetX;
        }

        public int offsetY() {
            return offsetY;
        }

        public int offsetZ() {
            return offsetZ;
        }
    }
}
