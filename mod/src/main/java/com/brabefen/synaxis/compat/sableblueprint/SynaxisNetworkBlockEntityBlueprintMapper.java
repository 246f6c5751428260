/*
 * Maps Synaxis network block entities into and out of Sable blueprints. On save it works on a copy
 * of the tag: it drops the runtime state, redstone and companion-connection keys, then lets the
 * block entity write its own data through writeSafe. On load, a companion physics block entity
 * with a stored connection has its target block, and optionally its expected sub-level, remapped
 * through the placement context. Any reference that cannot be mapped clears the connection intent
 * instead of keeping a stale one.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SynaxisNetworkBlockEntityBlueprintMapper implements SableBlueprintBlockMapper {
    private static final String COMPANION_CONNECTION_TAG = "synaxis_companion_blueprint";
    private static final String TARGET_REF_TAG = "target_ref";
    private static final String DIRECTION_TAG = "direction";
    private static final String ALIGNMENT_DIRECTION_TAG = "alignment_direction";
    private static final String EXPECTED_SUB_LEVEL_REF_TAG = "expected_sub_level_ref";

    @Override
    public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag tag) {
        // A null tag, or a block entity that is not a network block, passes through untouched.
        if (tag == null || !(context.blockEntity() instanceof NetworkBlockEntity networkBlock)) return tag;
        // Copying keeps the caller's tag unmodified by the removals below.
        tag = tag.copy();
        tag.remove("synaxis_state");
        tag.remove("synaxis_redstone");
        tag.remove(COMPANION_CONNECTION_TAG);
        networkBlock.writeSafe(tag, context.registryAccess());
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(
            BlueprintBlockPlaceContext context,
            BlockEntity blockEntity,
            CompoundTag tag
    ) {
        // Runs only for companion block entities whose tag holds a compound connection entry;
        // anything else returns without change.
        if (!(blockEntity instanceof CompanionPhysicsBlockEntity companion) ||
                tag == null ||
                !tag.contains(COMPANION_CONNECTION_TAG, Tag.TAG_COMPOUND))
            return;
        CompoundTag connection = tag.getCompound(COMPANION_CONNECTION_TAG);
        var targetRef = SynaxisBlueprintBlockRef.fromTag(connection.getCompound(TARGET_REF_TAG));
        // An unreadable or absent target ref clears the intent.
        if (targetRef.isEmpty()) {
            companion.clearConnectionIntent();
            return;
        }
        var mappedTarget = context.mapBlock(SableBlueprintRefs.toApi(targetRef.get()));
        // A null result means the target block was not placed with this blueprint, so the
        // connection is dropped.
        if (mappedTarget == null)
            companion.clearConnectionIntent();
        else {
            Direction targetDirection = Direction.byName(connection.getString(DIRECTION_TAG));
            // A missing or unknown direction name makes byName return null, so it defaults to UP.
            targetDirection = targetDirection == null ? Direction.UP : targetDirection;
            Direction alignmentDirection = Direction.byName(connection.getString(ALIGNMENT_DIRECTION_TAG));
            alignmentDirection = alignmentDirection == null ? Direction.UP : alignmentDirection;
            if (connection.contains(EXPECTED_SUB_LEVEL_REF_TAG, Tag.TAG_COMPOUND)) {
                var expectedSubLevelRef = SynaxisBlueprintSubLevelRef.fromTag(connection.getCompound(EXPECTED_SUB_LEVEL_REF_TAG));
                var expectedSubLevel = expectedSubLevelRef.map(SableBlueprintRefs::toApi)
                        .map(context.session()::mapSubLevel)
                        .orElse(null);
                // An expected sub-level that cannot be mapped clears the intent and returns early,
                // skipping setChanged.
                if (expectedSubLevel == null) {
                    companion.clearConnectionIntent();
                    return;
                }
                companion.setConnectionIntent(mappedTarget, alignmentDirection, targetDirection, expectedSubLevel);
            } else
                companion.setConnectionIntent(mappedTarget, alignmentDirection, targetDirection);
            // Marks the block entity changed only after a connection intent has been set.
            blockEntity.setChanged();
        }
    }
}
