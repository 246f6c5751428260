/*
 * Saves and restores companion-physics joint intents when blueprints are saved and pasted. On
 * save, it scans every position in each saved frame's storage bounds for companion block entities
 * that hold a connection intent. Each such entity becomes a manifest entry with blueprint refs for
 * its owner block, its target block and an optional expected companion sub-level, and the manifest
 * is merged into the event data. On paste, after block entities exist, the manifest is read back
 * and the refs are mapped to placed positions and UUIDs. The intent is then set again on each
 * owner.
 */
package com.brabefen.synaxis.compat.sableblueprint.joint;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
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
        // Nothing is written when no companion yielded an entry, so the data tag stays untouched.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        JointBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    private static Optional<JointBlueprintManifest> capture(BlueprintSaveSession session) {
        ServerLevel level = session.level();
        List<JointBlueprintManifest.Entry> entries = new ArrayList<>();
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
        // Bounds are inclusive on both ends, so a box from 0 to 2 on each axis visits 27
        // positions.
        BoundingBox3i bounds = frame.storageBounds();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    pos.set(x, y, z);
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    if (!(blockEntity instanceof CompanionPhysicsBlockEntity companion)) {
                        continue;
                    }
                    captureEntry(session, companion).ifPresent(entries::add);
                }
            }
        }
    }

    private static Optional<JointBlueprintManifest.Entry> captureEntry(
            BlueprintSaveSession session,
            CompanionPhysicsBlockEntity companion
    ) {
        // Companions without a pending connection intent have nothing to restore.
        if (!companion.hasConnectionIntent()) {
            return Optional.empty();
        }
        Optional<SynaxisBlueprintBlockRef> ownerRef = blockRef(session, companion.getBlockPos());
        if (ownerRef.isEmpty()) {
            return Optional.empty();
        }
        Optional<SynaxisBlueprintSubLevelRef> expectedRef = companion.expectedCompanionUuid()
                .flatMap(session::subLevelRef)
                .map(SableBlueprintRefs::fromApi);
        // A companion that expects a specific sub-level missing from this save is dropped, not
        // saved without its expected companion.
        if (companion.expectedCompanionUuid().isPresent() && expectedRef.isEmpty()) {
            return Optional.empty();
        }
        Optional<SynaxisBlueprintBlockRef> targetRef = targetRef(
                session,
                companion.connectionTargetPosition(),
                expectedRef
        );
        // ownerRef is known present from the earlier check; the entry exists only if the target
        // could be expressed as a ref.
        return targetRef.map(synaxisBlueprintBlockRef -> new JointBlueprintManifest.Entry(
                ownerRef.get(),
                synaxisBlueprintBlockRef,
                companion.companionDirection(),
                companion.companionAlignmentDirection(),
                expectedRef
        ));
    }

    private static void restore(BlueprintPlaceSession session, JointBlueprintManifest manifest) {
        ServerLevel level = session.level();
        for (JointBlueprintManifest.Entry entry : manifest.entries()) {
            BlockPos ownerPos = session.mapBlock(SableBlueprintRefs.toApi(entry.ownerRef()));
            BlockPos targetPos = session.mapBlock(SableBlueprintRefs.toApi(entry.targetRef()));
            // Either ref maps to null when its block was not placed; such entries are skipped.
            if (ownerPos == null || targetPos == null) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(ownerPos);
            if (!(blockEntity instanceof CompanionPhysicsBlockEntity companion)) {
                continue;
            }
            // With no expected UUID the overload without one is used, leaving the companion free
            // to connect to whatever sits at the target.
            UUID expectedUuid = mappedExpectedUuid(session, entry).orElse(null);
            if (expectedUuid == null) {
                companion.setConnectionIntent(targetPos, entry.alignmentDirection(), entry.direction());
            } else {
                companion.setConnectionIntent(targetPos, entry.alignmentDirection(), entry.direction(), expectedUuid);
            }
            // Marks the block entity dirty so the restored intent is saved with its chunk.
            blockEntity.setChanged();
        }
    }

    private static Optional<UUID> mappedExpectedUuid(
            BlueprintPlaceSession session,
            JointBlueprintManifest.Entry entry
    ) {
        // The saved expected sub-level ref is tried first through the session's mapping.
        UUID expectedUuid = entry.expectedSubLevelRef()
                .map(SableBlueprintRefs::toApi)
                .map(session::mapSubLevel)
                .orElse(null);
        if (expectedUuid != null) {
            return Optional.of(expectedUuid);
        }
        // Fall back to the sub-level placed for the target block
        ServerSubLevel placedSubLevel = session.placedSubLevel(entry.targetRef().subLevelId());
        return placedSubLevel == null
                ? Optional.empty()
                : Optional.of(placedSubLevel.getUniqueId());
    }

    private static Optional<SynaxisBlueprintBlockRef> blockRef(
            BlueprintSaveSession session,
            BlockPos storagePos
    ) {
        Optional<BlueprintBlockRef> ref = session.blockRef(storagePos);
        return ref.map(SableBlueprintRefs::fromApi);
    }

    /**
     * A target inside a saved frame resolves directly. Otherwise it is rebuilt relative to the
     * expected companion's frame.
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
        // With no direct ref and no expected sub-level there is no frame to anchor the target, so
        // the whole entry is dropped.
        if (expectedRef.isEmpty()) {
            return Optional.empty();
        }
        // Target is not a saved block; express it relative to the expected companion's frame
        SynaxisBlueprintSubLevelRef ref = expectedRef.get();
        // Empty when no saved frame has the expected ref's source UUID.
        return frame(session, ref.sourceUuid())
                .map(frame -> new SynaxisBlueprintBlockRef(ref.subLevelId(), localPos(frame, storagePos)));
    }

    private static Optional<SubLevelSaveFrame> frame(BlueprintSaveSession session, UUID sourceUuid) {
        for (SubLevelSaveFrame frame : session.frames()) {
            if (frame.sourceUuid().equals(sourceUuid)) {
                return Optional.of(frame);
            }
        }
        return Optional.empty();
    }

    /**
     * Subtracts the frame's block origin, e.g. storage (1030, 70, 515) with origin (1024, 64, 512)
     * gives (6, 6, 3).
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
     * Each manifest key is deep-copied into the event data, replacing any existing key of the same
     * name.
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
