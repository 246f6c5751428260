/*
 * Answers constraint graph queries from a ConstraintRuntime mirror and uses the Sable access only
 * to bring that mirror up to date. When a caller asks for refresh, each query first works out
 * which constraint keys it would touch from the mirror's current state and has the access refresh
 * those keys. It then reads the mirror again with refresh set to false, so the returned data
 * always comes from the mirror.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.graph.BodyCluster;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintEdge;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SableConstraintGraphAccess implements ConstraintGraphAccess {
    /**
     * Holds the graph state that every query result is read from.
     */
    private final ConstraintRuntime mirror;
    /**
     * Used only to refresh keys before a read, never as a read source.
     */
    private final SableConstraintAccess access;

    public SableConstraintGraphAccess(
        ConstraintRuntime mirror,
        SableConstraintAccess access
    ) {
        this.mirror = mirror;
        this.access = access;
    }

    @Override
    public Optional<ConstraintEdge> edge(
        ConstraintKey key,
        boolean refresh
    ) {
        // Refresh happens before the read so the returned edge reflects the refreshed state; the
        // mirror read passes false so the mirror does not refresh again by itself.
        if (refresh) {
            access.refreshKeys(List.of(key));
        }
        return mirror.edge(key, false);
    }

    @Override
    public List<ConstraintEdge> edgesOf(
        BodyId body,
        boolean refresh
    ) {
        if (refresh) {
            access.refreshKeys(mirror.keysOf(body));
        }
        return mirror.edgesOf(body, false);
    }

    @Override
    public List<ConstraintEdge> edgesOwnedBy(
        ConstraintOwner owner,
        boolean refresh
    ) {
        if (refresh) {
            access.refreshKeys(mirror.keysOwnedBy(owner));
        }
        return mirror.edgesOwnedBy(owner, false);
    }

    @Override
    public BodyCluster clusterOf(
        BodyId body,
        ConstraintClusterOptions options,
        boolean refresh
    ) {
        // A null options argument falls back to controlCraftDefault, and the same options are used
        // for both the key lookup and the final read.
        ConstraintClusterOptions clusterOptions = options == null
            ? ConstraintClusterOptions.controlCraftDefault()
            : options;
        if (refresh) {
            // The keys come from the cluster as it stands before refresh; if that cluster has no
            // edges, the body's own keys are refreshed instead so an isolated body still gets
            // updated.
            List<ConstraintKey> candidateKeys = mirror.clusterOf(body, clusterOptions, false).edges().stream()
                .map(ConstraintEdge::key)
                .collect(Collectors.toList());
            if (candidateKeys.isEmpty()) {
                candidateKeys = mirror.keysOf(body);
            }
            access.refreshKeys(candidateKeys);
        }
        // The cluster is computed again after refresh because refreshed edges can change its
        // membership.
        return mirror.clusterOf(body, clusterOptions, false);
    }

    @Override
    public long version(
        ResourceKey<Level> dimension
    ) {
        // Version is read straight from the mirror and is never refreshed first.
        return mirror.version(dimension);
    }
}
