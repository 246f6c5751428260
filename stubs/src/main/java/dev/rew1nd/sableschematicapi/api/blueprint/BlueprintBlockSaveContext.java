// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The block entity being saved into a blueprint. */
public record BlueprintBlockSaveContext(
        BlueprintSaveSession session,
        SubLevelSaveFrame frame,
        BlockPos storagePos,
        BlockEntity blockEntity,
        HolderLookup.Provider registryAccess
) {
    public BlueprintBlockRef ref() {
        return new BlueprintBlockRef(frame.subLevelId(), frame.toLocal(storagePos));
    }
}
