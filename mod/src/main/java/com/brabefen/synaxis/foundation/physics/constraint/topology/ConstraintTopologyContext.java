/*
 * Gives topology listeners the level, cause and version of one change, the edges added and
 * removed, the bodies touched, and a view of the current graph.
 */
package com.brabefen.synaxis.foundation.physics.constraint.topology;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collection;

import net.minecraft.server.level.ServerLevel;

public interface ConstraintTopologyContext {
    ServerLevel level();

    ConstraintTopologyCause cause();

    long topologyVersion();

    Collection<ConstraintTopologyEdge> addedEdges();

    Collection<ConstraintTopologyEdge> removedEdges();

    Collection<BodyId> affectedBodies();

    ConstraintTopologyView topology();
}
