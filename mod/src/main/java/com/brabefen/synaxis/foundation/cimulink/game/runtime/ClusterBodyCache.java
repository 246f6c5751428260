/*
 * Caches, per root body, the set of bodies joined to it through constraint edges in the same
 * dimension, and keeps a reverse index from each member to the roots whose cached set includes it.
 * clusterBodies computes a set by a breadth-first walk on a miss and stores it.
 * cachedRootsTouching and invalidateRoots let callers find and drop the cached roots that a
 * topology change touches. The Guava cache evicts on size and idle time without updating the
 * index, so the read paths prune index entries whose root is no longer cached. The lock object
 * guards the reverse index and every store.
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

    /**
     * Past 512 roots Guava evicts entries on its own, leaving their index entries to be pruned
     * later.
     */
    private static final int MAX_ROOTS = 512;
    /**
     * A root expires five minutes after its last read or write; each getIfPresent hit counts as a
     * read and restarts the timer.
     */
    private static final Duration EXPIRE_AFTER_ACCESS = Duration.ofMinutes(5);

    private final Object lock = new Object();
    private final Cache<BodyId, ClusterSnapshot> snapshots = CacheBuilder.newBuilder()
            .maximumSize(MAX_ROOTS)
            .expireAfterAccess(EXPIRE_AFTER_ACCESS.toMinutes(), TimeUnit.MINUTES)
            .build();
    // Reverse index: member body -> cached roots whose cluster contains it.
    private final Map<BodyId, Set<BodyId>> rootsByMember = new LinkedHashMap<>();

    /**
     * Null or ground roots yield an empty set. A null topology is walked as EMPTY, which caches
     * the one-body cluster {root} until that root is invalidated. The rebuild runs outside the
     * lock, so two callers missing on the same root can both walk; the later store replaces the
     * earlier snapshot along with its index entries.
     */
    public Set<BodyId> clusterBodies(BodyId root, ConstraintTopologyView topology) {
        if (root == null || root.isGround()) {
            return Set.of();
        }
        ConstraintTopologyView resolvedTopology = topology == null ? ConstraintTopologyView.EMPTY : topology;
        ClusterSnapshot cached = snapshots.getIfPresent(root);
        if (cached != null) {
            return cached.members();
        }
        ClusterSnapshot rebuilt = rebuild(root, resolvedTopology);
        synchronized (lock) {
            store(rebuilt);
        }
        return rebuilt.members();
    }

    public Set<BodyId> cachedRootsTouching(Collection<BodyId> members) {
        if (members == null || members.isEmpty()) {
            return Set.of();
        }
        // cleanUp runs first so expired entries are evicted before the presence checks below.
        snapshots.cleanUp();
        synchronized (lock) {
            LinkedHashSet<BodyId> roots = new LinkedHashSet<>();
            for (BodyId member : members) {
                if (member == null) {
                    continue;
                }
                Set<BodyId> indexedRoots = rootsByMember.get(member);
                if (indexedRoots == null || indexedRoots.isEmpty()) {
                    continue;
                }
                // Roots evicted from the cache are dropped from the index.
                LinkedHashSet<BodyId> staleRoots = new LinkedHashSet<>();
                for (BodyId root : indexedRoots) {
                    if (snapshots.getIfPresent(root) == null) {
                        staleRoots.add(root);
                    } else {
                        roots.add(root);
                    }
                }
                // Each stale root is unlinked from every member, not only from the member being
                // read.
                staleRoots.forEach(this::removeRootFromAllMembers);
            }
            return Collections.unmodifiableSet(roots);
        }
    }

    /**
     * A miss here also unlinks the root from the index, which covers a root the cache evicted on
     * its own.
     */
    public Set<BodyId> cachedMembers(BodyId root) {
        if (root == null) {
            return Set.of();
        }
        snapshots.cleanUp();
        ClusterSnapshot snapshot = snapshots.getIfPresent(root);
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
            for (BodyId root : roots) {
                if (root == null) {
                    continue;
                }
                // With the snapshot still present, only its own members are unlinked; without it
                // the member list is unknown, so every index entry is scanned for the root.
                ClusterSnapshot snapshot = snapshots.getIfPresent(root);
                snapshots.invalidate(root);
                if (snapshot != null) {
                    removeSnapshotIndex(snapshot);
                } else {
                    removeRootFromAllMembers(root);
                }
            }
        }
        // Runs the cache's pending eviction work after the lock is released.
        snapshots.cleanUp();
    }

    // Breadth-first walk over constraint edges, staying in the root's dimension and skipping ground.
    private ClusterSnapshot rebuild(BodyId root, ConstraintTopologyView topology) {
        LinkedHashSet<BodyId> members = new LinkedHashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();
        members.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintTopologyEdge edge : topology.edgesOf(current)) {
                BodyId other = edge.other(current).orElse(null);
                // members.add returns false for a body already seen, so each body is queued at
                // most once and cycles end. Example: from root A, edges A-B, B-C, C-A and B-ground
                // give {A, B, C}, with ground left out.
                if (other == null
                        || other.isGround()
                        || !other.dimension().equals(root.dimension())
                        || !members.add(other)) {
                    continue;
                }
                queue.addLast(other);
            }
        }
        // The members are copied into a fresh unmodifiable set, keeping the walk order, before
        // callers and the index share it.
        return new ClusterSnapshot(root, Collections.unmodifiableSet(new LinkedHashSet<>(members)));
    }

    /**
     * Callers must hold the lock. The old snapshot's index links go first, so bodies that have
     * left the cluster stop pointing at this root.
     */
    private void store(ClusterSnapshot snapshot) {
        ClusterSnapshot previous = snapshots.getIfPresent(snapshot.root());
        if (previous != null) {
            removeSnapshotIndex(previous);
        }
        snapshots.put(snapshot.root(), snapshot);
        snapshot.members().forEach(member ->
                rootsByMember.computeIfAbsent(member, ignored -> new LinkedHashSet<>()).add(snapshot.root()));
    }

    private void removeSnapshotIndex(ClusterSnapshot snapshot) {
        snapshot.members().forEach(member -> {
            Set<BodyId> roots = rootsByMember.get(member);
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
        // Scans the whole index; member entries left empty are removed, so the map keeps only
        // members that still have a root.
        rootsByMember.entrySet().removeIf(entry -> {
            entry.getValue().remove(root);
            return entry.getValue().isEmpty();
        });
    }

    private record ClusterSnapshot(BodyId root, Set<BodyId> members) {
    }
}
