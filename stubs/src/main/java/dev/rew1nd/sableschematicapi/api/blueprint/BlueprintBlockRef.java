// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.core.BlockPos;

/** A block of a blueprint: the saved sub-level's id and the block's position relative to that sub-level's origin. */
public record BlueprintBlockRef(int subLevelId, BlockPos localPos) {
    public BlueprintBlockRef {
        localPos = localPos.immutable();
    }
}
