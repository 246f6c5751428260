/*
 * Answers body queries against Sable's sublevels. It finds the body containing a block, lists a
 * level's non-removed sublevels as BodyIds, and checks whether a body is loaded. It also resolves
 * ids back to sublevels through the level's SubLevelContainer. Pose views are not read from Sable
 * but delegated to the PhysicsRuntime given at construction.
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

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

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
        // A null level gives empty; otherwise Sable's helper decides which sublevel, if any,
        // contains the position.
        if (level == null)
            return Optional.empty();
        SubLevel subLevel = Sable.HELPER.getContaining(level, pos);
        if (subLevel == null)
            return Optional.empty();
        return Optional.of(SableBodyIds.of(level, subLevel));
    }

    @Override
    public BodyId ground(Level level) {
        return BodyId.ground(level.dimension());
    }

    @Override
    public Optional<PhysicsBodyView> view(BodyId bodyId) {
        // Delegates entirely to the runtime's latest pose, with no dimension or loaded-state check
        // here.
        return runtime.readLatest(bodyId);
    }

    @Override
    public Set<BodyId> liveBodies(Level level) {
        Objects.requireNonNull(level, "level");

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
            return Set.of();

        // The LinkedHashSet drops duplicate ids. Set.copyOf then returns an unmodifiable set whose
        // iteration order is unspecified, so callers cannot rely on container order.
        LinkedHashSet<BodyId> bodies = new LinkedHashSet<>();

        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel.isRemoved())
                continue;

            bodies.add(SableBodyIds.of(level, subLevel));
        }

        return Set.copyOf(bodies);
    }

    @Override
    public boolean isBodyLoaded(Level level, BodyId bodyId) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(bodyId, "bodyId");

        // The dimension check comes first, so a ground id from another dimension reports false.
        if (!level.dimension().equals(bodyId.dimension()))
            return false;

        if (bodyId.isGround())
            return true;

        // Loaded means the container currently holds a sublevel for the id that is not marked
        // removed.
        return subLevel(level, bodyId)
                .filter(subLevel -> !subLevel.isRemoved())
                .isPresent();
    }

    /**
     * Yields empty for a ground id, a level without a container, an unknown id or a removed
     * sublevel. isBodyLoaded and serverSubLevel both rely on this.
     */
    protected Optional<SubLevel> subLevel(Level level, BodyId bodyId) {
        if (bodyId.isGround())
            return Optional.empty();

        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
            return Optional.empty();

        SubLevel subLevel = container.getSubLevel(bodyId.id());
        if (subLevel == null || subLevel.isRemoved())
            return Optional.empty();

        return Optional.of(subLevel);
    }

    /**
     * Only server-side sublevel instances pass; any other kind yields empty.
     */
    public Optional<ServerSubLevel> serverSubLevel(ServerLevel level, BodyId bodyId) {
        return subLevel(level, bodyId)
                .filter(ServerSubLevel.class::isInstance)
                .map(ServerSubLevel.class::cast);
    }

}
