/*
 * Holds the result of a cluster query: a root body, its reachable bodies, the connecting edges and
 * a version number. The compact constructor takes immutable copies of both collections, so later
 * changes to the caller's collections do not show through.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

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
    public BodyCluster {
        Objects.requireNonNull(root, "root");
        // Copying into a LinkedHashSet keeps the caller's iteration order. A null bodies argument
        // throws here.
        bodies = Collections.unmodifiableSet(new LinkedHashSet<>(bodies));
        edges = List.copyOf(edges);
    }
}
