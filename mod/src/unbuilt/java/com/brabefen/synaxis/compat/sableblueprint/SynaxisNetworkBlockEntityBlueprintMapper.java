/*
 * Adjusts blueprint NBT for Synaxis network block entities. On save it strips some runtime keys
 * from a copy of the default tag, then lets the block entity write its own data. On placement it
 * rebuilds a companion's connection intent. The stored target block, and the optional expected
 * sub-level, are remapped through the placement context. If either cannot be remapped, the intent
 * is cleared rather than left pointing at the old layout.
 */
package com.brabefen.synaxis.compat.sableblueprint;

import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;

import java.util.UUID;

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
    public CompoundTag save(BlueprintBlockSaveContext context, CompoundTag defaultTag) {
        // A null tag, or a block entity that is not a NetworkBlockEntity, is passed through
        // unchanged.
        if (defaultTag == null || !(context.blockEntity() instanceof NetworkBlockEntity networkBlockEntity)) {
            return defaultTag;
        }

        // Working on a copy leaves the caller's default tag untouched while keys are removed and
        // rewritten.
        CompoundTag tag = defaultTag.copy();
        tag.remove("synaxis_state");
        tag.remove("synaxis_redstone");
        tag.remove(COMPANION_CONNECTION_TAG);
        // The block entity writes into the tag after the removals, so whatever it writes under
        // these keys is what ends up in the blueprint.
        networkBlockEntity.writeSafe(tag, context.registryAccess());
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag tag) {
        if (!(blockEntity instanceof CompanionPhysicsBlockEntity companion) || tag == null || !tag.contains(COMPANION_CONNECTION_TAG, Tag.TAG_COMPOUND)) {
            return;
        }

        CompoundTag connection = tag.getCompound(COMPANION_CONNECTION_TAG);
        // A missing target_ref compound reads as an empty tag, which fromTag rejects, so that case
        // clears the intent like an invalid ref.
        var targetRef = SynaxisBlueprintBlockRef.fromTag(connection.getCompound(TARGET_REF_TAG));
        if (targetRef.isEmpty()) {
            companion.clearConnectionIntent();
            return;
        }

        // The saved sub-level id and local position are translated into the placed structure; a
        // null result means the target has no counterpart there.
        var targetPos = context.mapBlock(SableBlueprintRefs.toApi(targetRef.get()));
        if (targetPos == null) {
            companion.clearConnectionIntent();
            return;
        }

        // A missing direction key reads as an empty string, for which byName gives null, so both
        // directions fall back to UP.
        Direction attachDirection = Direction.byName(connection.getString(DIRECTION_TAG));
        if (attachDirection == null) {
            attachDirection = Direction.UP;
        }
        Direction alignmentDirection = Direction.byName(connection.getString(ALIGNMENT_DIRECTION_TAG));
        if (alignmentDirection == null) {
            alignmentDirection = Direction.UP;
        }

        // When an expected sub-level is recorded, it must also remap, or the intent is dropped;
        // without one, the three-argument form is used instead.
        if (connection.contains(EXPECTED_SUB_LEVEL_REF_TAG, Tag.TAG_COMPOUND)) {
            var expectedRef = SynaxisBlueprintSubLevelRef.fromTag(connection.getCompound(EXPECTED_SUB_LEVEL_REF_TAG));
            UUID expectedSubLevelUuid = expectedRef
                    .map(SableBlueprintRefs::toApi)
                    .map(context.session()::mapSubLevel)
                    .orElse(null);
            // This is null either when the stored ref is invalid or when the session has no
            // mapping for it.
            if (expectedSubLevelUuid == null) {
                companion.clearConnectionIntent();
                return;
            }
            companion.setConnectionIntent(targetPos, attachDirection, alignmentDirection, expectedSubLevelUuid);
        } else {
            companion.setConnectionIntent(targetPos, attachDirection, alignmentDirection);
        }
        // Only a successfully set intent marks the block entity changed; the clearing paths return
        // before this.
        blockEntity.setChanged();
    }
}
