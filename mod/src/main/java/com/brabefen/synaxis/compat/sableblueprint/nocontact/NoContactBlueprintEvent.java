/*
 * Carries no-contact pairs between physics bodies through blueprint save and place. On save, it
 * reads the level's current relations and keeps only pairs whose two bodies both resolve to a
 * sub-level ref in the save session. It then merges the manifest's keys into the event's data tag.
 * On place, it parses that tag, maps each stored ref to the placed sub-level's UUID, and
 * re-creates the pair through NoContactConstraintService in the placement level. Nothing is
 * written when no pair qualifies.
 */
package com.brabefen.synaxis.compat.sableblueprint.nocontact;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class NoContactBlueprintEvent implements SableBlueprintEvent {

    @Override
    public ResourceLocation id() {
        return NoContactBlueprintManifest.EVENT_ID;
    }

    @Override
    public void onSaveAfterBlocks(BlueprintSaveSession session, CompoundTag data) {
        // When capture yields nothing, the data tag is left untouched, so placing later finds no
        // version key and skips restoration.
        capture(session).ifPresent(manifest -> copyInto(data, manifest.toTag()));
    }

    @Override
    public void onPlaceAfterBlockEntities(BlueprintPlaceSession session, CompoundTag data) {
        NoContactBlueprintManifest.fromTag(data).ifPresent(manifest -> restore(session, manifest));
    }

    /**
     * The active flag of each relation is ignored, so inactive pairs are saved too. A pair is
     * dropped if either body lies outside the blueprint: with body A inside and body B outside,
     * B's subLevelRef is empty and no entry is added.
     */
    private static Optional<NoContactBlueprintManifest> capture(BlueprintSaveSession session) {
        List<NoContactBlueprintManifest.Entry> entries = new ArrayList<>();
        for (NoContactConstraintService.NoContactRelation relation : NoContactConstraintService.relations(session.level())) {
            Optional<SynaxisBlueprintSubLevelRef> bodyARef = session.subLevelRef(relation.bodyA().id())
                    .map(SableBlueprintRefs::fromApi);
            Optional<SynaxisBlueprintSubLevelRef> bodyBRef = session.subLevelRef(relation.bodyB().id())
                    .map(SableBlueprintRefs::fromApi);
            if (bodyARef.isPresent() && bodyBRef.isPresent()) {
                entries.add(new NoContactBlueprintManifest.Entry(bodyARef.get(), bodyBRef.get()));
            }
        }
        NoContactBlueprintManifest manifest = new NoContactBlueprintManifest(entries);
        return manifest.isEmpty() ? Optional.empty() : Optional.of(manifest);
    }

    /**
     * Both bodies get the placement level's dimension. The success or failure of each restore is
     * not checked or reported.
     */
    private static void restore(BlueprintPlaceSession session, NoContactBlueprintManifest manifest) {
        ServerLevel level = session.level();
        for (NoContactBlueprintManifest.Entry entry : manifest.entries()) {
            UUID bodyAUuid = session.mapSubLevel(SableBlueprintRefs.toApi(entry.bodyARef()));
            UUID bodyBUuid = session.mapSubLevel(SableBlueprintRefs.toApi(entry.bodyBRef()));
            // A ref that the place session cannot map yields null; only that entry is skipped, and
            // the remaining pairs are still restored.
            if (bodyAUuid == null || bodyBUuid == null) {
                continue;
            }
            NoContactConstraintService.restore(
                    level,
                    new BodyId(level.dimension(), bodyAUuid),
                    new BodyId(level.dimension(), bodyBUuid)
            );
        }
    }

    /**
     * Each value is copied so the event data never shares tag instances with the manifest tag.
     * Keys already in the target with the same name are overwritten.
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
