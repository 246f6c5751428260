/*
 * Carries weld constraints through blueprint save and place. On save it walks every weld
 * definition in the level and keeps those whose two bodies both have refs in the blueprint. It
 * rewrites each anchor relative to its body's block origin and merges the resulting manifest tag
 * into the event data. On place it reads that manifest back, maps each saved body ref to a placed
 * sub-level, shifts each anchor onto the placed block origin, and schedules a restored definition
 * under a session-mapped weld id. On both paths, welds whose bodies or anchors cannot be resolved
 * are skipped without error.
 */
package com.brabefen.synaxis.compat.sableblueprint.weld;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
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

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class WeldBlueprintEvent implements SableBlueprintEvent {
    @Override
    public ResourceLocation id() {
        return WeldBlueprintManifest.EVENT_ID;
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        // Nothing is written when no weld survives capture, so a blueprint without welds gets no
        // manifest keys.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        // fromTag returns empty for a wrong version or when no entry is readable, and in that case
        // placement does nothing.
        WeldBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    private static Optional<WeldBlueprintManifest> capture(BlueprintSaveSession session) {
        List<WeldBlueprintManifest.Entry> entries = new ArrayList<>();
        for (WeldConstraintDefinition definition : WeldConstraintService.definitions(session.level())) {
            Optional<SynaxisBlueprintSubLevelRef> bodyARef = session.subLevelRef(definition.bodyA().id())
                    .map(SableBlueprintRefs::fromApi);
            Optional<SynaxisBlueprintSubLevelRef> bodyBRef = session.subLevelRef(definition.bodyB().id())
                    .map(SableBlueprintRefs::fromApi);
            // A weld that reaches a body outside the saved blueprint has no ref and is left out,
            // because it could not be reattached on place.
            if (bodyARef.isEmpty() || bodyBRef.isEmpty()) {
                continue;
            }

            // Anchors are stored relative to the body's saved block origin so that they can be
            // re-based on whatever origin the body gets when it is placed.
            Optional<Vector3d> anchorA = localAnchor(session, bodyARef.get(), definition.anchorA());
            Optional<Vector3d> anchorB = localAnchor(session, bodyBRef.get(), definition.anchorB());
            if (anchorA.isEmpty() || anchorB.isEmpty()) {
                continue;
            }

            entries.add(new WeldBlueprintManifest.Entry(
                    definition.weldId(),
                    definition.mode(),
                    bodyARef.get(),
                    bodyBRef.get(),
                    anchorA.get(),
                    anchorB.get(),
                    definition.orientation(),
                    definition.frameA(),
                    definition.frameB(),
                    definition.normalA(),
                    definition.normalB(),
                    definition.contactsEnabled(),
                    definition.angularLimit(),
                    definition.linearLimit()
            ));
        }
        WeldBlueprintManifest manifest = new WeldBlueprintManifest(entries);
        // An empty manifest is reported as absent so that the caller writes nothing.
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    private static void restore(BlueprintPlaceSession session, WeldBlueprintManifest manifest) {
        ServerLevel level = session.level();
        for (WeldBlueprintManifest.Entry entry : manifest.entries()) {
            // Both bodies must map to a sub-level in the placed result; if either is missing, the
            // weld is dropped instead of being attached to only one body.
            UUID bodyAUuid = mappedPlacedSubLevel(session, entry.bodyARef()).orElse(null);
            UUID bodyBUuid = mappedPlacedSubLevel(session, entry.bodyBRef()).orElse(null);
            if (bodyAUuid == null || bodyBUuid == null) {
                continue;
            }

            Vector3d anchorA = placedAnchor(session, entry.bodyARef(), entry.anchorA()).orElse(null);
            Vector3d anchorB = placedAnchor(session, entry.bodyBRef(), entry.anchorB()).orElse(null);
            if (anchorA == null || anchorB == null) {
                continue;
            }

            // Restore is scheduled rather than applied here. The saved weld id is mapped through
            // the session instead of reused, and both bodies are given the current level's
            // dimension.
            WeldConstraintService.scheduleBlueprintRestore(
                    level,
                    new WeldConstraintDefinition(
                            session.allocateMappedUuid(entry.weldId()),
                            entry.mode(),
                            new BodyId(level.dimension(), bodyAUuid),
                            new BodyId(level.dimension(), bodyBUuid),
                            anchorA,
                            anchorB,
                            entry.orientation(),
                            entry.frameA(),
                            entry.frameB(),
                            entry.normalA(),
                            entry.normalB(),
                            entry.contactsEnabled(),
                            entry.angularLimit(),
                            entry.linearLimit()
                    )
            );
        }
    }

    private static Optional<Vector3d> localAnchor(BlueprintSaveSession session,
                                                 SynaxisBlueprintSubLevelRef ref,
                                                 Vector3dc anchorModel) {
        // Example: a model anchor at (10.5, 64.5, 3.0) on a body whose saved block origin is (8,
        // 64, 0) is stored as (2.5, 0.5, 3.0). A body with no matching frame yields empty.
        return frame(session, ref.sourceUuid()).map(frame -> subtract(anchorModel, frame.blocksOrigin()));
    }

    private static Optional<Vector3d> placedAnchor(BlueprintPlaceSession session,
                                                   SynaxisBlueprintSubLevelRef ref,
                                                   Vector3dc anchorLocal) {
        // A null placed origin yields empty, which makes restore skip the weld. Otherwise a local
        // anchor of (2.5, 0.5, 3.0) on origin (100, 70, -20) becomes (102.5, 70.5, -17.0).
        return Optional.ofNullable(session.placedBlockOrigin(ref.subLevelId())).map(origin -> add(anchorLocal, origin));
    }

    private static Optional<SubLevelSaveFrame> frame(BlueprintSaveSession session, UUID sourceUuid) {
        // Linear search by source UUID; the first matching frame wins.
        for (SubLevelSaveFrame frame : session.frames()) {
            if (frame.sourceUuid().equals(sourceUuid)) {
                return Optional.of(frame);
            }
        }
        return Optional.empty();
    }

    private static Optional<UUID> mappedPlacedSubLevel(BlueprintPlaceSession session, SynaxisBlueprintSubLevelRef ref) {
        // A sub-level already placed by this session is used directly. Otherwise the ref is
        // converted back to its API form and mapped by the session, and a null result means the
        // body is unresolved.
        ServerSubLevel placedSubLevel = session.placedSubLevel(ref.subLevelId());
        if (placedSubLevel != null) {
            return Optional.of(placedSubLevel.getUniqueId());
        }
        return Optional.ofNullable(session.mapSubLevel(SableBlueprintRefs.toApi(ref)));
    }

    private static Vector3d subtract(Vector3dc value, BlockPos origin) {
        // Copies the vector before subtracting so the caller's vector is left unchanged.
        return new Vector3d(value).sub(origin.getX(), origin.getY(), origin.getZ());
    }

    private static Vector3d add(Vector3dc value, BlockPos origin) {
        return new Vector3d(value).add(origin.getX(), origin.getY(), origin.getZ());
    }

    private static void copyInto(CompoundTag target, CompoundTag source) {
        // Each value is copied so that later edits to the manifest tag cannot reach the event
        // data. Keys already present in the target are overwritten.
        for (String key : source.getAllKeys()) {
            Tag value = source.get(key);
            if (value != null) {
                target.put(key, value.copy());
            }
        }
    }
}
