// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;

import org.jetbrains.annotations.Nullable;

/** The block entity just placed from a blueprint. */
public record BlueprintBlockPlaceContext(
        BlueprintPlaceSession session,
        BlueprintBlockRef ref,
        BlockPos placedPos,
        HolderLookup.Provider registryAccess
) {
    /** Where another block of the blueprint was placed, or null. */
    @Nullable
    public BlockPos mapBlock(BlueprintBlockRef other) {
        return session.mapBlock(other);
    }
}
