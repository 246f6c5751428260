/*
 * Answers body queries against Sable sub-levels: which body contains a block position, the ground
 * body of a dimension, the latest physics view held by the runtime, and whether a body is
 * currently loaded in a level. The load check and server-side access both use a protected helper.
 * That helper resolves a BodyId to a live sub-level in the level's container and treats ground and
 * removed sub-levels as absent.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyLookup;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class SableBodyLookup implements PhysicsBodyLookup {
    protected final PhysicsRuntime runtime;

    public SableBodyLookup(PhysicsRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public Optional<BodyId> bodyAt(Level level, BlockPos pos) {
        // A null level yields empty instead of throwing, unlike isBodyLoaded, which requires a
        // level.
        if (level == null) {
            return Optional.empty();
        }
        // A position outside every sub-level yields empty, not the ground body.
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        return subLevel == null ? Optional.empty() : Optional.of(SableBodyIds.of(level, subLevel));
    }

    @Override
    public BodyId ground(Level level) {
        return BodyId.ground(level.dimension());
    }

    @Override
    public Optional<PhysicsBodyView> view(BodyId bodyId) {
        return runtime.readLatest(bodyId);
    }

    @Override
    public boolean isBodyLoaded(Level level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");
        // A body from another dimension counts as not loaded in this level, and that includes that
        // dimension's ground body.
        if (!level.dimension().equals(bodyId.dimension())) {
            return false;
        }
        if (bodyId.isGround()) {
            return true;
        }
        return subLevel(level, bodyId)
                .filter(subLevel -> !subLevel.isRemoved())
                .isPresent();
    }

    protected Optional<SubLevel> subLevel(Level level, BodyId bodyId) {
        if (bodyId.isGround()) {
            return Optional.empty();
        }
        // Without a container for this level, no body can be resolved.
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return Optional.empty();
        }
        SubLevel subLevel = container.getSubLevel(bodyId.id());
        return subLevel == null || subLevel.isRemoved() ? Optional.empty() : Optional.of(subLevel);
    }

    /**
     * Narrows the resolved sub-level to its server type, so a sub-level of any other kind yields
     * empty.
     */
    public Optional<ServerSubLevel> serverSubLevel(ServerLevel level, BodyId bodyId) {
        return subLevel(level, bodyId)
                .filter(ServerSubLevel.class::isInstance)
                .map(ServerSubLevel.class::cast);
    }
}
