package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ConstraintGraphAccess {
    ConstraintGraphAccess EMPTY = new ConstraintGraphAccess() {
        @Override
        public Optional<ConstraintEdge> edge(ConstraintKey key, boolean refresh) {
            return Optional.empty();
        }

        @Override
        public List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
            return List.of();
        }

        @Override
        public List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner, boolean refresh) {
            return List.of();
        }

        @Override
        public BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh) {
            // A ground body gives an empty body set while still being the cluster's root. Any
            // other body gives a singleton cluster with no edges.
            Set<BodyId> bodies = body.isGround() ? Set.of() : Set.of(body);
            return new BodyCluster(body, bodies, List.of(), 0);
        }

        @Override
        public long version(ResourceKey<Level> dimension) {
            return 0;
        }
    };

    Optional<ConstraintEdge> edge(ConstraintKey key, boolean refresh);

    default Optional<ConstraintEdge> edge(ConstraintKey key) {
        return edge(key, false);
    }

    default Optional<ConstraintEdge> refreshEdge(ConstraintKey key) {
        return edge(key, true);
    }

    List<ConstraintEdge> edgesOf(BodyId body, boolean refresh);

    default List<ConstraintEdge> edgesOf(BodyId body) {
        return edgesOf(body, false);
    }

    default List<ConstraintEdge> refreshEdgesOf(BodyId body) {
        return edgesOf(body, true);
    }

    List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner, boolean refresh);

    default List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner) {
        return edgesOwnedBy(owner, false);
    }

    default List<ConstraintEdge> refreshEdgesOwnedBy(WorldBlockPos owner) {
        return edgesOwnedBy(owner, true);
    }

    BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh);

    default BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options) {
        return clusterOf(body, options, false);
    }

    default BodyCluster refreshClusterOf(BodyId body, ConstraintClusterOptions options) {
        return clusterOf(body, options, true);
    }

    /**
     * The EMPTY implementation always returns 0, whatever the dimension.
     */
    long version(ResourceKey<Level> dimension);
}
