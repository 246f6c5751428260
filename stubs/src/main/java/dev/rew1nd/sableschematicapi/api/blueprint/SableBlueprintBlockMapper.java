// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Adjusts the saved data of a block entity type, and fixes the block entity up once it is placed. */
public interface SableBlueprintBlockMapper {
    /** Returns the tag to keep for the block entity (null keeps none). */
    default CompoundTag save(BlueprintBlockSaveContext context, CompoundTag tag) {
        return tag;
    }

    default void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag) {
    }
}
