/*
 * Widens Sable's chains of sublevels so they include every live sublevel in the root body's
 * constraint cluster. Both merge methods build a context from the root's level, container and
 * cluster, taken from the global constraint graph with its default options. Each clustered BodyId
 * is resolved to a sublevel in the same dimension and container and added after the original
 * members in an insertion-ordered set. The original collection is returned unchanged when the
 * context is missing or nothing new was added.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.graph.BodyCluster;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.LinkedHashSet;

import net.minecraft.server.level.ServerLevel;

/**
 * Sable-facing bridge that extends sublevel chains with the bodies of the
 * root's constraint cluster.
 */
public final class SableConnectedChainBridge {

    private SableConnectedChainBridge() {
    }

    public static Collection<SubLevel> mergeConnectedChain(
            SubLevel root,
            Collection<SubLevel> original
    ) {
        // Only server sublevels have a cluster to merge; any other root passes through untouched.
        if (!(root instanceof ServerSubLevel rootSub))
            return original;

        MergeContext context = context(rootSub);
        // A missing container or an empty cluster leaves the original collection as it is, even
        // when it is null.
        if (context == null)
            return original;

        // Original members come first in their own order; cluster members follow, and duplicates
        // are dropped.
        LinkedHashSet<SubLevel> merged = new LinkedHashSet<>();
        if (original != null)
            merged.addAll(original);

        boolean changed = false;

        for (BodyId bodyId : context.cluster().bodies()) {
            SubLevel target = resolveSubLevel(context, bodyId);
            if (target == null)
                continue;

            // Set.add reports whether the element was new, so changed becomes true only when at
            // least one sublevel was actually added.
            changed |= merged.add(target);
        }

        // Returning the same instance when nothing was added avoids a copy. With a null original,
        // the merged set is returned even when it is empty.
        if (!changed && original != null)
            return original;

        return merged;
    }

    public static Collection<ServerSubLevel> mergeLoadingDependencyChain(
            ServerSubLevel root,
            Collection<ServerSubLevel> original
    ) {
        MergeContext context = context(root);
        if (context == null)
            return original;

        LinkedHashSet<ServerSubLevel> merged = new LinkedHashSet<>();
        if (original != null)
            merged.addAll(original);

        boolean changed = false;

        for (BodyId bodyId : context.cluster().bodies()) {
            SubLevel target = resolveSubLevel(context, bodyId);
            // Only server sublevels can join this chain; others are skipped.
            if (!(target instanceof ServerSubLevel serverSubLevel))
                continue;

            changed |= merged.add(serverSubLevel);
        }

        if (!changed && original != null)
            return original;

        return merged;
    }

    private static MergeContext context(ServerSubLevel root) {
        ServerLevel level = root.getLevel();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null)
            return null;

        // The root is turned into a BodyId so the constraint graph can be queried for its cluster.
        BodyId rootBody = SableBodyIds.of(level, root);
        BodyCluster cluster = SynaxisPhysics.constraintGraph()
                .clusterOf(rootBody, ConstraintClusterOptions.controlCraftDefault());

        // An empty cluster means there is nothing to merge, signalled by a null context.
        if (cluster.bodies().isEmpty())
            return null;

        return new MergeContext(level, container, cluster);
    }

    /**
     * Returns null for ground ids, bodies from another dimension, unknown ids and removed
     * sublevels.
     */
    private static SubLevel resolveSubLevel(MergeContext context, BodyId bodyId) {
        if (bodyId.isGround())
            return null;

        if (!context.level().dimension().equals(bodyId.dimension()))
            return null;

        SubLevel sub = context.container().getSubLevel(bodyId.id());
        if (sub == null || sub.isRemoved())
            return null;

        return sub;
    }

    /**
     * Bundles the lookups computed once per merge so the loop over cluster bodies can reuse them.
     */
    private record MergeContext(
            ServerLevel level,
            SubLevelContainer container,
            BodyCluster cluster
    ) {
    }
}
