/*
 * Holds what a mapper needs while saving one body: the save session, its level, the source body id
 * and ref, and the save frame. Its helpers turn ids of other bodies and block positions into
 * blueprint refs. They also convert storage coordinates to frame-local ones by subtracting the
 * frame's block origin, so saved positions do not depend on where the body sat in storage.
 */
package com.brabefen.synaxis.compat.sableblueprint.attachment;

import com.brabefen.synaxis.compat.sableblueprint.SableBlueprintRefs;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintSubLevelRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class BodyAttachmentCopyContext {
    private final BlueprintSaveSession session;
    private final ServerLevel level;
    private final BodyId sourceBody;
    private final SynaxisBlueprintSubLevelRef sourceRef;
    private final SubLevelSaveFrame frame;

    public BodyAttachmentCopyContext(
            BlueprintSaveSession session,
            BodyId sourceBody,
            SynaxisBlueprintSubLevelRef sourceRef,
            SubLevelSaveFrame frame
    ) {
        this.session = Objects.requireNonNull(session, "session");
        // The level is taken from the session once, and registries() derives from it.
        this.level = Objects.requireNonNull(session.level(), "level");
        this.sourceBody = Objects.requireNonNull(sourceBody, "sourceBody");
        this.sourceRef = Objects.requireNonNull(sourceRef, "sourceRef");
        this.frame = Objects.requireNonNull(frame, "frame");
    }

    public BlueprintSaveSession session() {
        return session;
    }

    public ServerLevel level() {
        return level;
    }

    public HolderLookup.Provider registries() {
        return level.registryAccess();
    }

    public BodyId sourceBody() {
        return sourceBody;
    }

    public SynaxisBlueprintSubLevelRef sourceRef() {
        return sourceRef;
    }

    public SubLevelSaveFrame frame() {
        return frame;
    }

    /**
     * Empty for the ground body and for bodies outside the save level's dimension. Otherwise the
     * body's UUID is looked up in the session and converted to a Synaxis ref.
     */
    public Optional<SynaxisBlueprintSubLevelRef> subLevelRef(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        if (bodyId.isGround() || !level.dimension().equals(bodyId.dimension())) {
            return Optional.empty();
        }
        return session.subLevelRef(bodyId.id()).map(SableBlueprintRefs::fromApi);
    }

    public Optional<SynaxisBlueprintBlockRef> blockRef(BlockPos storagePos) {
        Optional<BlueprintBlockRef> ref = session.blockRef(storagePos);
        return ref.map(SableBlueprintRefs::fromApi);
    }

    /**
     * Subtracts the frame's block origin. For example, origin (10, 64, -5) and storage position
     * (12, 70, -3) give (2, 6, 2).
     */
    public BlockPos toFrameLocal(BlockPos storagePos) {
        BlockPos origin = frame.blocksOrigin();
        return new BlockPos(
                storagePos.getX() - origin.getX(),
                storagePos.getY() - origin.getY(),
                storagePos.getZ() - origin.getZ()
        );
    }

    /**
     * The same subtraction in doubles, written into a new vector so the input is left unchanged.
     */
    public Vector3d toFrameLocal(Vector3dc storagePos) {
        BlockPos origin = frame.blocksOrigin();
        return new Vector3d(storagePos).sub(origin.getX(), origin.getY(), origin.getZ());
    }
}
