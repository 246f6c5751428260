/*
 * Saves and restores the pending joint connections held by companion physics block entities when a
 * Sable blueprint is saved or placed. Saving scans every block in each saved sub-level frame, and
 * turns each companion that has a connection intent into a manifest entry. When the target block
 * lies outside the saved blocks, its ref is computed from the expected companion sub-level's
 * frame. Placing maps the owner and target refs to new positions and re-applies the intent on the
 * placed companion. It resolves the expected sub-level UUID to the newly placed sub-level.
 */
package com.brabefen.synaxis.compat.sableblueprint.joint;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class JointBlueprintEvent implements SableBlueprintEvent {
    @Override
    public ResourceLocation id() {
        return JointBlueprintManifest.EVENT_ID;
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        JointBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    /**
     * Entries from all frames go into a single list, so the manifest constructor can collapse
     * repeated owners across frames.
     */
    private static Optional<JointBlueprintManifest> capture(BlueprintSaveSession session) {
        ServerLevel level = session.level();
        List<JointBlueprintManifest.Entry> entries = new ArrayList<>();
        // session.frames() is iterated again per entry when resolving target refs.
        for (SubLevelSaveFrame frame : session.frames()) {
            captureFrame(level, session, frame, entries);
        }

        JointBlueprintManifest manifest = new JointBlueprintManifest(entries);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    private static void captureFrame(
            ServerLevel level,
            BlueprintSaveSession session,
            SubLevelSaveFrame frame,
            List<JointBlueprintManifest.Entry> entries
    ) {
        // Bounds are inclusive on both ends, so the scan covers
        // (maxX-minX+1)·(maxY-minY+1)·(maxZ-minZ+1) positions; cost grows with frame volume.
        BoundingBox3i bounds = frame.storageBounds();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // One mutable position is reused for the whole scan to avoid allocating one per block.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    pos.set(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    // Only companion physics block entities take part; other block entities are
                    // ignored.
                    if (blockEntity instanceof CompanionPhysicsBlockEntity companion) {
                        captureEntry(session, companion).ifPresent(entries::add);
                    }
                }
            }
        }
    }

    private static Optional<JointBlueprintManifest.Entry> captureEntry(
            BlueprintSaveSession session,
            CompanionPhysicsBlockEntity companion
    ) {
        // Companions without a pending connection have nothing to save.
        if (!companion.hasConnectionIntent()) {
            return Optional.empty();
        }

        Optional<SynaxisBlueprintBlockRef> ownerRef = blockRef(session, companion.getBlockPos());
        if (ownerRef.isEmpty()) {
            return Optional.empty();
        }

        // Converts the expected companion UUID into a blueprint sub-level ref, which is only
        // possible when that sub-level is part of the save.
        Optional<SynaxisBlueprintSubLevelRef> expectedRef = companion.expectedCompanionUuid()
                .flatMap(session::subLevelRef)
                .map(SableBlueprintRefs::fromApi);
        // If the companion expects a sub-level that is not in the blueprint, the entry is dropped,
        // because it could not be resolved after placement.
        if (companion.expectedCompanionUuid().isPresent() && expectedRef.isEmpty()) {
            return Optional.empty();
        }

        // Resolution tries the direct block ref first and then falls back to the expected
        // sub-level's frame.
        Optional<SynaxisBlueprintBlockRef> targetRef = targetRef(
                session,
                companion.connectionTarget(),
                expectedRef
        );
        // An entry is produced only when a target ref was found.
        return targetRef.map(synaxisBlueprintBlockRef -> new JointBlueprintManifest.Entry(
                ownerRef.get(),
                synaxisBlueprintBlockRef,
                companion.companionDirection(),
                companion.companionAlignmentDirection(),
                expectedRef
        ));
    }

    /**
     * Entries whose owner or target cannot be mapped, or whose owner is no longer a companion, are
     * skipped without logging.
     */
    private static void restore(BlueprintPlaceSession session, JointBlueprintManifest manifest) {
        ServerLevel level = session.level();
        for (JointBlueprintManifest.Entry entry : manifest.entries()) {
            // mapBlock gives null for refs that did not place; the check below handles that case.
            BlockPos ownerPos = session.mapBlock(SableBlueprintRefs.toApi(entry.ownerRef()));
            BlockPos targetPos = session.mapBlock(SableBlueprintRefs.toApi(entry.targetRef()));
            if (ownerPos == null || targetPos == null) {
                continue;
            }

            BlockEntity blockEntity = level.getBlockEntity(ownerPos);
            if (blockEntity instanceof CompanionPhysicsBlockEntity companion) {
                // The overload without a UUID is used when neither the saved ref nor the target's
                // sub-level resolves.
                UUID expectedUuid = mappedExpectedUuid(session, entry).orElse(null);
                if (expectedUuid == null) {
                    companion.setConnectionIntent(targetPos, entry.direction(), entry.alignmentDirection());
                } else {
                    companion.setConnectionIntent(targetPos, entry.direction(), entry.alignmentDirection(), expectedUuid);
                }
                // Marks the block entity dirty so the new intent is saved with the chunk.
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Prefers the mapped saved sub-level ref; otherwise it falls back to whichever sub-level was
     * placed for the target ref's sub-level id.
     */
    private static Optional<UUID> mappedExpectedUuid(
            BlueprintPlaceSession session,
            JointBlueprintManifest.Entry entry
    ) {
        UUID expectedUuid = entry.expectedSubLevelRef()
                .map(SableBlueprintRefs::toApi)
                .map(session::mapSubLevel)
                .orElse(null);
        if (expectedUuid != null) {
            return Optional.of(expectedUuid);
        }

        // placedSubLevel may return null, which leads to the UUID-less intent.
        ServerSubLevel placedSubLevel = session.placedSubLevel(entry.targetRef().subLevelId());
        return placedSubLevel == null ? Optional.empty() : Optional.of(placedSubLevel.getUniqueId());
    }

    private static Optional<SynaxisBlueprintBlockRef> blockRef(
            BlueprintSaveSession session,
            BlockPos storagePos
    ) {
        return session.blockRef(storagePos).map(SableBlueprintRefs::fromApi);
    }

    /**
     * Refs outside the saved blocks are rebuilt from the expected sub-level frame, because the
     * target may sit in empty or unsaved space within that sub-level.
     */
    private static Optional<SynaxisBlueprintBlockRef> targetRef(
            BlueprintSaveSession session,
            BlockPos storagePos,
            Optional<SynaxisBlueprintSubLevelRef> expectedRef
    ) {
        Optional<SynaxisBlueprintBlockRef> directRef = blockRef(session, storagePos);
        if (directRef.isPresent()) {
            return directRef;
        }
        if (expectedRef.isEmpty()) {
            return Optional.empty();
        }

        SynaxisBlueprintSubLevelRef ref = expectedRef.get();
        // The saved ref's sourceUuid selects the frame, and the new block ref reuses its
        // subLevelId with a frame-local position.
        return frame(session, ref.sourceUuid())
                .map(frame -> new SynaxisBlueprintBlockRef(ref.subLevelId(), localPos(frame, storagePos)));
    }

    /**
     * Linear search; returns the first frame whose source UUID matches.
     */
    private static Optional<SubLevelSaveFrame> frame(BlueprintSaveSession session, UUID sourceUuid) {
        for (SubLevelSaveFrame frame : session.frames()) {
            if (frame.sourceUuid().equals(sourceUuid)) {
                return Optional.of(frame);
            }
        }
        return Optional.empty();
    }

    /**
     * For example, storage pos (105, 64, -20) with origin (100, 60, -32) gives local (5, 4, 12).
     */
    private static BlockPos localPos(SubLevelSaveFrame frame, BlockPos storagePos) {
        BlockPos origin = frame.blocksOrigin();
        return new BlockPos(
                storagePos.getX() - origin.getX(),
                storagePos.getY() - origin.getY(),
                storagePos.getZ() - origin.getZ()
        );
    }

    /**
     * Merges by key into the existing data tag; each value is deep-copied so the data tag does not
     * share nodes with the manifest tag.
     */
    private static void copyInto(CompoundTag target, CompoundTag source) {
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }
}
