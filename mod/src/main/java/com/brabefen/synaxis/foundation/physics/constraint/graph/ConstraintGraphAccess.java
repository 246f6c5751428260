/*
 * Read-only queries over a constraint graph: a single edge by key, the edges touching a body or
 * owned by an owner, the cluster around a body, and a per-dimension version. Each query except
 * version takes a refresh flag. The plain default overloads pass false and the refresh-prefixed
 * ones pass true, so an implementer supplies only the four flagged methods plus version. EMPTY is
 * a fallback implementation that holds no edges.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BlockConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ConstraintGraphAccess {
    /**
     * EMPTY ignores refresh, keys and options; edge queries yield empty results and version is
     * always 0.
     */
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
        public List<ConstraintEdge> edgesOwnedBy(ConstraintOwner owner, boolean refresh) {
            return List.of();
        }

        @Override
        public BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh) {
            // A ground body is left out of its own cluster, so clusterOf(ground) gives an empty
            // body set while root still names the ground body. Any other body forms a one-member
            // cluster with no edges and version 0.
            Set<BodyId> bodies = body.isGround() ? Set.of() : Set.of(body);
            return new BodyCluster(body, bodies, List.of(), 0L);
        }

        @Override
        public long version(ResourceKey<Level> dimension) {
            return 0L;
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

    List<ConstraintEdge> edgesOwnedBy(ConstraintOwner owner, boolean refresh);

    default List<ConstraintEdge> edgesOwnedBy(ConstraintOwner owner) {
        return edgesOwnedBy(owner, false);
    }

    /**
     * Wraps the block position in a BlockConstraintOwner with refresh false; a null position
     * short-circuits to an empty list instead of reaching the owner-based query.
     */
    default List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner) {
        return owner == null ? List.of() : edgesOwnedBy(new BlockConstraintOwner(owner), false);
    }

    default List<ConstraintEdge> refreshEdgesOwnedBy(ConstraintOwner owner) {
        return edgesOwnedBy(owner, true);
    }

    /**
     * Same as the non-refresh overload above, but forwards refresh true; null still yields an
     * empty list.
     */
    default List<ConstraintEdge> refreshEdgesOwnedBy(WorldBlockPos owner) {
        return owner == null ? List.of() : edgesOwnedBy(new BlockConstraintOwner(owner), true);
    }

    /**
     * Both overloads below pass options through unchanged; only the implementation interprets it.
     */
    BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh);

    default BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options) {
        return clusterOf(body, options, false);
    }

    default BodyCluster refreshClusterOf(BodyId body, ConstraintClusterOptions options) {
        return clusterOf(body, options, true);
    }

    /**
     * Only the dimension key selects the value; EMPTY reports 0 for every dimension.
     */
    long version(ResourceKey<Level> dimension);
}
