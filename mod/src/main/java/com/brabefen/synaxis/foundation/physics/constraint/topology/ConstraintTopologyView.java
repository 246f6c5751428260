/*
 * Read-only queries over the constraint graph: a single edge by id, the edges touching a body, all
 * edges in a dimension, and a version number for each dimension.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public interface ConstraintTopologyView {
    Optional<ConstraintTopologyEdge> edge(ConstraintTopologyId id);

    List<ConstraintTopologyEdge> edgesOf(BodyId body);

    List<ConstraintTopologyEdge> edges(ResourceKey<Level> dimension);

    long version(ResourceKey<Level> dimension);

    /**
     * Stands for a graph with no edges: every lookup comes back empty, and every dimension reports
     * version 0.
     */
    ConstraintTopologyView EMPTY = new ConstraintTopologyView() {
        @Override
        public Optional<ConstraintTopologyEdge> edge(ConstraintTopologyId id) {
            return Optional.empty();
        }

        @Override
        public List<ConstraintTopologyEdge> edgesOf(BodyId body) {
            return List.of();
        }

        @Override
        public List<ConstraintTopologyEdge> edges(ResourceKey<Level> dimension) {
            return List.of();
        }

        @Override
        public long version(ResourceKey<Level> dimension) {
            return 0L;
        }
    };
}
