// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * One body being saved: its id in the blueprint, the body it comes from, the level position of
 * its local origin and the box of its blocks in level (storage) positions.
 */
public record SubLevelSaveFrame(int subLevelId, UUID sourceUuid, BlockPos blocksOrigin, BoundingBox3i storageBounds) {
    public SubLevelSaveFrame {
        storageBounds = new BoundingBox3i(storageBounds);
    }

    public BlockPos toLocal(BlockPos storagePos) {
        return new BlockPos(storagePos.getX() - blocksOrigin.getX(), storagePos.getY() - blocksOrigin.getY(), storagePos.getZ() - blocksOrigin.getZ());
    }
}
