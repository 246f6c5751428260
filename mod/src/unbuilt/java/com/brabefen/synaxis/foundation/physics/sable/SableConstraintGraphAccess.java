/*
 * Answers constraint-graph queries from a mirror runtime, first asking the access object to
 * refresh the relevant keys when refresh is true. Each refreshing query gathers its keys from the
 * mirror, passes them to refreshKeys, then reads the mirror again with refresh false. The mirror
 * is therefore never asked to refresh itself, and the returned data comes from after the refresh.
 * The version is read straight from the mirror.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.BodyCluster;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintEdge;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntime;

import java.util.List;
import java.util.Optional;

public final class SableConstraintGraphAccess implements ConstraintGraphAccess {
    private final ConstraintRuntime mirror;
    private final SableConstraintAccess access;

    public SableConstraintGraphAccess(ConstraintRuntime mirror, SableConstraintAccess access) {
        this.mirror = mirror;
        this.access = access;
    }

    @Override
    public Optional<ConstraintEdge> edge(ConstraintKey key, boolean refresh) {
        if (refresh) {
            access.refreshKeys(List.of(key));
        }
        // Passing false makes the mirror serve its current data, which the refresh above has just
        // updated.
        return this.mirror.edge(key, false);
    }

    @Override
    public List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
        if (refresh) {
            access.refreshKeys(this.mirror.keysOf(body));
        }
        return this.mirror.edgesOf(body, false);
    }

    @Override
    public List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner, boolean refresh) {
        if (refresh) {
            access.refreshKeys(this.mirror.keysOwnedBy(owner));
        }
        return this.mirror.edgesOwnedBy(owner, false);
    }

    @Override
    public BodyCluster clusterOf(
        BodyId body,
        ConstraintClusterOptions options,
        boolean refresh
    ) {
        // Null options fall back to the default cluster options, and the same options are used
        // both for choosing keys and for the final result.
        ConstraintClusterOptions clusterOptions = options == null ? ConstraintClusterOptions.controlCraftDefault() : options;
        if (refresh) {
            // The keys to refresh come from the cluster as the mirror sees it before the refresh.
            List<ConstraintKey> candidateKeys = this.mirror.clusterOf(body, clusterOptions, false)
                .edges()
                .stream()
                .map(ConstraintEdge::key)
                .collect(java.util.stream.Collectors.toList());
            // If that cluster has no edges, the body's own keys are refreshed instead, so a body
            // whose edges the mirror has not yet recorded can still pick them up.
            if (candidateKeys.isEmpty()) {
                candidateKeys = this.mirror.keysOf(body);
            }
            access.refreshKeys(candidateKeys);
        }
        // Recomputed after the refresh so the cluster reflects the updated edges, which may differ
        // from the candidate set used above.
        return this.mirror.clusterOf(body, clusterOptions, false);
    }

    @Override
    public long version(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return this.mirror.version(dimension);
    }
}
