/*
 * Bundles a blueprint place session with the body being pasted and its source sub-level ref, so
 * attachment paste code can turn saved references into placed positions and body ids. The level is
 * read from the session once, at construction. Block and sub-level lookups are forwarded to the
 * session after converting Synaxis refs to API refs through SableBlueprintRefs.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class BodyAttachmentPasteContext {
    private final BlueprintPlaceSession session;
    private final ServerLevel level;
    private final BodyId targetBody;
    private final SynaxisBlueprintSubLevelRef sourceRef;

    /**
     * Every argument, and the session's level, must be non-null; a null throws
     * NullPointerException naming the field, so the accessors never return null.
     */
    public BodyAttachmentPasteContext(
            BlueprintPlaceSession session,
            BodyId targetBody,
            SynaxisBlueprintSubLevelRef sourceRef
    ) {
        this.session = Objects.requireNonNull(session, "session");
        this.level = Objects.requireNonNull(session.level(), "level");
        this.targetBody = Objects.requireNonNull(targetBody, "targetBody");
        this.sourceRef = Objects.requireNonNull(sourceRef, "sourceRef");
    }

    public BlueprintPlaceSession session() {
        return session;
    }

    public ServerLevel level() {
        return level;
    }

    public HolderLookup.Provider registries() {
        return level.registryAccess();
    }

    public BodyId targetBody() {
        return targetBody;
    }

    public SynaxisBlueprintSubLevelRef sourceRef() {
        return sourceRef;
    }

    /**
     * Builds the body id in this level's dimension from the placed or mapped sub-level UUID; empty
     * when the session has neither for the ref.
     */
    public Optional<BodyId> mapBody(SynaxisBlueprintSubLevelRef ref) {
        return mappedSubLevel(ref)
                .map(uuid -> new BodyId(level.dimension(), uuid));
    }

    public BlockPos mapBlock(SynaxisBlueprintBlockRef ref) {
        return session.mapBlock(SableBlueprintRefs.toApi(ref));
    }

    public Optional<BlockPos> placedBlockOrigin(int subLevelId) {
        return Optional.ofNullable(session.placedBlockOrigin(subLevelId));
    }

    /**
     * Offsets a frame-local position by the placed block origin of the ref's sub-level, e.g. local
     * (1.5, 0, 2) with origin (100, 64, -20) gives (101.5, 64, -18); empty when no origin was
     * placed. A new vector is built, so localPos is not modified.
     */
    public Optional<Vector3d> fromFrameLocal(SynaxisBlueprintSubLevelRef ref, Vector3dc localPos) {
        return placedBlockOrigin(ref.subLevelId())
                .map(origin -> new Vector3d(localPos)
                        .add(origin.getX(), origin.getY(), origin.getZ()));
    }

    public UUID allocateMappedUuid(UUID sourceUuid) {
        return session.allocateMappedUuid(sourceUuid);
    }

    /**
     * A sub-level actually placed for this id wins over the session's ref mapping; the mapping may
     * yield null, hence ofNullable.
     */
    private Optional<UUID> mappedSubLevel(SynaxisBlueprintSubLevelRef ref) {
        ServerSubLevel placedSubLevel = session.placedSubLevel(ref.subLevelId());
        if (placedSubLevel != null) {
            return Optional.of(placedSubLevel.getUniqueId());
        }
        return Optional.ofNullable(session.mapSubLevel(SableBlueprintRefs.toApi(ref)));
    }
}
