/*
 * Caches, per root body, the set of bodies reachable from it over constraint topology edges within
 * the same dimension, stopping at ground bodies. Each snapshot records the topology version it was
 * built from and is rebuilt when that version moves on. A reverse index from member to roots lets
 * callers find which cached clusters a set of bodies belongs to. The Guava cache can evict
 * snapshots by size or idle time without touching the index, so index reads check the cache and
 * prune roots whose snapshot is gone.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class ClusterBodyCache {
    private static final int MAX_ROOTS = 512;
    private static final Duration EXPIRE_AFTER_ACCESS = Duration.ofMinutes(5);

    private final Object lock = new Object();
    private final Cache<BodyId, ClusterSnapshot> snapshots = CacheBuilder.newBuilder()
        .maximumSize(MAX_ROOTS)
        .expireAfterAccess(EXPIRE_AFTER_ACCESS.toMinutes(), TimeUnit.MINUTES)
        .build();
    /**
     * Member-to-roots index; LinkedHashMap is not thread-safe, so it is touched only under lock,
     * and it may still hold roots the cache has already evicted.
     */
    private final Map<BodyId, Set<BodyId>> rootsByMember = new LinkedHashMap<>();

    public Set<BodyId> clusterBodies(BodyId root, ConstraintTopologyView topology) {
        if (root == null || root.isGround()) {
            return Set.of();
        }
        var resolvedTopology = topology == null ? ConstraintTopologyView.EMPTY : topology;
        long version = resolvedTopology.version(root.dimension());
        var cached = snapshots.getIfPresent(root);
        // A hit needs the stored version to equal the current version for the root's dimension; an
        // outdated snapshot stays cached until replaced below.
        if (cached != null && cached.topologyVersion() == version) {
            return cached.members();
        }

        // Rebuilding runs outside the lock, so two threads may rebuild the same root; store under
        // the lock keeps the index consistent either way.
        var rebuilt = rebuild(root, resolvedTopology, version);
        synchronized (lock) {
            store(rebuilt);
        }
        return rebuilt.members();
    }

    public Set<BodyId> cachedRootsTouching(Collection<BodyId> members) {
        if (members == null || members.isEmpty()) {
            return Set.of();
        }
        // Applies pending evictions first, so fewer stale roots survive the check below.
        snapshots.cleanUp();
        synchronized (lock) {
            var roots = new LinkedHashSet<BodyId>();
            for (var member : members) {
                if (member == null) {
                    continue;
                }
                var indexedRoots = rootsByMember.get(member);
                if (indexedRoots == null || indexedRoots.isEmpty()) {
                    continue;
                }
                // Stale roots are removed after the loop, because removeRootFromAllMembers edits
                // indexedRoots itself and would break the iteration over it.
                var staleRoots = new LinkedHashSet<BodyId>();
                for (var root : indexedRoots) {
                    if (snapshots.getIfPresent(root) == null) {
                        staleRoots.add(root);
                    } else {
                        roots.add(root);
                    }
                }
                staleRoots.forEach(this::removeRootFromAllMembers);
            }
            return Collections.unmodifiableSet(roots);
        }
    }

    public Set<BodyId> cachedMembers(BodyId root) {
        if (root == null) {
            return Set.of();
        }
        snapshots.cleanUp();
        // No version check or rebuild, so the members may be outdated; a miss prunes the root from
        // the index.
        var snapshot = snapshots.getIfPresent(root);
        if (snapshot != null) {
            return snapshot.members();
        }
        synchronized (lock) {
            removeRootFromAllMembers(root);
        }
        return Set.of();
    }

    public void invalidateRoots(Collection<BodyId> roots) {
        if (roots == null || roots.isEmpty()) {
            return;
        }
        synchronized (lock) {
            for (var root : roots) {
                if (root == null) {
                    continue;
                }
                // The snapshot is read before invalidating so its members allow a targeted index
                // removal; without it, the whole index is scanned.
                var snapshot = snapshots.getIfPresent(root);
                snapshots.invalidate(root);
                if (snapshot != null) {
                    removeSnapshotIndex(snapshot);
                } else {
                    removeRootFromAllMembers(root);
                }
            }
        }
        snapshots.cleanUp();
    }

    private ClusterSnapshot rebuild(BodyId root, ConstraintTopologyView topology, long version) {
        var members = new LinkedHashSet<BodyId>();
        var queue = new ArrayDeque<BodyId>();
        members.add(root);
        queue.add(root);

        // Breadth-first search: members.add returns false for bodies already seen, so each body is
        // queued once. Ground is skipped and never joins two clusters, bodies in other dimensions
        // are left out, and the root stays first.
        while (!queue.isEmpty()) {
            var current = queue.removeFirst();
            for (var edge : topology.edgesOf(current)) {
                var other = edge.other(current).orElse(null);
                if (other == null
                    || other.isGround()
                    || !other.dimension().equals(root.dimension())
                    || !members.add(other)
                ) {
                    continue;
                }
                queue.addLast(other);
            }
        }

        return new ClusterSnapshot(root, Collections.unmodifiableSet(new LinkedHashSet<>(members)), version);
    }

    private void store(ClusterSnapshot snapshot) {
        var previous = snapshots.getIfPresent(snapshot.root());
        // Old index entries go first, so bodies that left the cluster stop pointing at this root.
        if (previous != null) {
            removeSnapshotIndex(previous);
        }
        snapshots.put(snapshot.root(), snapshot);
        snapshot.members().forEach(member -> rootsByMember
            .computeIfAbsent(member, ignored -> new LinkedHashSet<>())
            .add(snapshot.root()));
    }

    private void removeSnapshotIndex(ClusterSnapshot snapshot) {
        snapshot.members().forEach(member -> {
            var roots = rootsByMember.get(member);
            if (roots == null) {
                return;
            }
            roots.remove(snapshot.root());
            if (roots.isEmpty()) {
                rootsByMember.remove(member);
            }
        });
    }

    private void removeRootFromAllMembers(BodyId root) {
        // Scans every entry and drops sets that become empty.
        rootsByMember.entrySet().removeIf(entry -> {
            entry.getValue().remove(root);
            return entry.getValue().isEmpty();
        });
    }

    private record ClusterSnapshot(BodyId root, Set<BodyId> members, long topologyVersion) {
    }
}
