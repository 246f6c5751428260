/*
 * Immutable cluster snapshot: a root body, a set of bodies, a list of ConstraintEdge values and a
 * version.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public record BodyCluster(
    BodyId root,
    Set<BodyId> bodies,
    List<ConstraintEdge> edges,
    long version
) {
    /**
     * Copies both collections so later caller changes don't leak in; LinkedHashSet keeps the given
     * body order, and List.copyOf rejects null edges.
     */
    public BodyCluster {
        Objects.requireNonNull(root, "root");
        bodies = Collections.unmodifiableSet(new LinkedHashSet<>(bodies));
        edges = List.copyOf(edges);
    }
}
