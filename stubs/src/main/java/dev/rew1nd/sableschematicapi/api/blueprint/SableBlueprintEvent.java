// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Extra data a mod keeps with a blueprint. On save it writes into its own tag after the blocks are
 * saved; on place it reads that tag back after the block entities are loaded.
 */
public interface SableBlueprintEvent {
    ResourceLocation id();

    default void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
    }

    default void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
    }
}
