/*
 * Keeps a mirror of constraint records keyed by ConstraintKey, with indexes by body, by owning
 * block position and by the owner's dimension, plus a per-dimension version counter. put,
 * updateState and removeRecord change an Entry and keep every index in step, bumping the versions
 * of the dimensions an edge touches whenever its rebuilt edge differs. Queries that take a refresh
 * flag first re-check an ACTIVE entry's handle and demote it to BROKEN or PENDING when the handle
 * is missing or invalid. clusterOf walks the body graph breadth-first over these edges and returns
 * the dimension's version. Every public method is synchronized, and the private helpers run under
 * that same lock.
 */
package com.brabefen.synaxis.foundation.physics.constraint;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class ConstraintRuntime implements ConstraintGraphAccess {
    /**
     * Primary store; entries are mutable, so updateState and refreshInternal change them in place
     * without touching any index.
     */
    private final Map<ConstraintKey, Entry> byKey = new HashMap<>();
    /**
     * Each key is listed under both bodyA and bodyB; when both are the same body, the set holds it
     * once.
     */
    private final Map<BodyId, Set<ConstraintKey>> byBody = new HashMap<>();
    private final Map<WorldBlockPos, Set<ConstraintKey>> byOwner = new HashMap<>();
    private final Map<ResourceKey<Level>, Set<ConstraintKey>> byDimension = new HashMap<>();
    /**
     * A dimension with no entry reads as version 0 through version().
     */
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();

    /**
     * Default for the loaded test; isBodyLoaded already treats ground as loaded, so with this
     * default every body counts as loaded and a lost handle always turns into BROKEN.
     */
    private Predicate<BodyId> bodyLoaded = body -> !body.isGround();

    /**
     * Passing null restores the default predicate.
     */
    public synchronized void setBodyLoadedPredicate(Predicate<BodyId> bodyLoaded) {
        this.bodyLoaded = bodyLoaded == null ? body -> !body.isGround() : bodyLoaded;
    }

    /**
     * The old entry is unindexed before the new one is indexed because the new spec may name
     * different bodies. The first insertion of a key always bumps versions, since the old edge is
     * null. Normalization turns ACTIVE with a null handle into PENDING, and REMOVED is rejected
     * with an exception.
     */
    public synchronized void put(ConstraintKey key, ConstraintSpec spec, ConstraintStatus status, ConstraintHandle handle) {
        Entry previous = byKey.remove(key);
        ConstraintEdge previousEdge = previous == null ? null : previous.edge();
        if (previous != null) {
            removeFromIndexes(previous);
        }

        Entry entry = new Entry(key, spec, normalizeStatus(status, handle), normalizeHandle(status, handle));
        byKey.put(key, entry);
        addToIndexes(entry);
        ConstraintEdge nextEdge = entry.edge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
    }

    /**
     * Always bumps the versions for the removed edge and hands the stored handle back to the
     * caller; the handle is empty for any entry that was not ACTIVE.
     */
    public synchronized Optional<ConstraintHandle> removeRecord(ConstraintKey key) {
        Entry entry = byKey.remove(key);
        if (entry == null) {
            return Optional.empty();
        }

        removeFromIndexes(entry);
        bumpVersions(entry.edge());
        return Optional.ofNullable(entry.handle);
    }

    /**
     * Only status and handle change, so the indexes, which depend on key and spec, stay valid. The
     * previous handle is returned even when the same handle is passed in again. Changing ACTIVE to
     * BROKEN flips the active flag in the edge and so bumps the version.
     */
    public synchronized Optional<ConstraintHandle> updateState(ConstraintKey key, ConstraintStatus status, ConstraintHandle handle) {
        Entry entry = byKey.get(key);
        if (entry == null) {
            return Optional.empty();
        }

        ConstraintEdge previousEdge = entry.edge();
        ConstraintHandle previousHandle = entry.handle;
        entry.status = normalizeStatus(status, handle);
        entry.handle = normalizeHandle(status, handle);
        ConstraintEdge nextEdge = entry.edge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        return Optional.ofNullable(previousHandle);
    }

    /**
     * Without refresh, the stored handle is returned without calling isValid(); with refresh, an
     * invalid handle is demoted first, so this call returns empty.
     */
    public synchronized Optional<ConstraintHandle> activeHandle(ConstraintKey key, boolean refresh) {
        if (refresh) {
            refreshInternal(key);
        }

        Entry entry = byKey.get(key);
        if (entry == null || entry.status != ConstraintStatus.ACTIVE || entry.handle == null) {
            return Optional.empty();
        }
        return Optional.of(entry.handle);
    }

    public synchronized Optional<ConstraintSpec> spec(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.spec);
    }

    public synchronized Optional<ConstraintStatus> status(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.status);
    }

    public synchronized boolean contains(ConstraintKey key) {
        return byKey.containsKey(key);
    }

    /**
     * True only when an ACTIVE entry was demoted.
     */
    public synchronized boolean refresh(ConstraintKey key) {
        return refreshInternal(key);
    }

    /**
     * Returns a copied list in insertion order, so callers can keep it while the runtime changes;
     * an unknown body yields an empty list.
     */
    public synchronized List<ConstraintKey> keysOf(BodyId body) {
        Set<ConstraintKey> keys = byBody.get(body);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    public synchronized List<ConstraintKey> keysOwnedBy(WorldBlockPos owner) {
        Set<ConstraintKey> keys = byOwner.get(owner);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    public synchronized List<ConstraintKey> keys(ResourceKey<Level> dimension) {
        Set<ConstraintKey> keys = byDimension.get(dimension);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    /**
     * Records carry key, spec and status but no handle, so they can be fed back through
     * replaceAllDimension.
     */
    public synchronized List<ConstraintMirrorRecord> records(ResourceKey<Level> dimension) {
        Set<ConstraintKey> keys = byDimension.get(dimension);
        if (keys == null || keys.isEmpty()) {
            return List.of();
        }

        ArrayList<ConstraintMirrorRecord> records = new ArrayList<>(keys.size());
        for (ConstraintKey key : keys) {
            Entry entry = byKey.get(key);
            if (entry != null) {
                records.add(entry.record());
            }
        }
        return List.copyOf(records);
    }

    /**
     * Iterates over a snapshot because removeRecord edits the dimension index. Records whose owner
     * lies in another dimension are skipped. Every record is stored with a null handle, so an
     * ACTIVE record comes back as PENDING and the detached handles are returned for the caller.
     */
    public synchronized List<ConstraintHandle> replaceAllDimension(ResourceKey<Level> dimension,
                                                                   Iterable<ConstraintMirrorRecord> records) {
        ArrayList<ConstraintHandle> detachedHandles = new ArrayList<>();
        for (ConstraintKey key : List.copyOf(keys(dimension))) {
            removeRecord(key).ifPresent(detachedHandles::add);
        }

        for (ConstraintMirrorRecord record : records) {
            if (!record.key().owner().dimension().equals(dimension)) {
                continue;
            }
            put(record.key(), record.spec(), record.status(), null);
        }
        return List.copyOf(detachedHandles);
    }

    @Override
    public synchronized Optional<ConstraintEdge> edge(ConstraintKey key, boolean refresh) {
        // Refreshing first makes the edge's active flag reflect whether the handle is still valid.
        if (refresh) {
            refreshInternal(key);
        }

        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.edge());
    }

    @Override
    public synchronized List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
        return edgesForKeys(keysOf(body), refresh);
    }

    @Override
    public synchronized List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner, boolean refresh) {
        return edgesForKeys(keysOwnedBy(owner), refresh);
    }

    @Override
    public synchronized BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh) {
        ConstraintClusterOptions clusterOptions = options == null ? ConstraintClusterOptions.controlCraftDefault() : options;
        LinkedHashSet<BodyId> bodies = new LinkedHashSet<>();
        ArrayList<ConstraintEdge> edges = new ArrayList<>();
        HashSet<ConstraintKey> seenEdges = new HashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();
        HashSet<BodyId> queued = new HashSet<>();

        if (includeBody(body, clusterOptions)) {
            bodies.add(body);
        }
        queue.add(body);
        queued.add(body);

        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintEdge edge : edgesForKeys(keysOf(current), refresh)) {
                // Inactive edges are neither listed nor followed unless the options include them.
                if (!clusterOptions.includeInactive() && !edge.active()) {
                    continue;
                }

                Optional<BodyId> maybeOther = edge.other(current);
                if (maybeOther.isEmpty()) {
                    continue;
                }

                BodyId other = maybeOther.get();
                boolean groundEdge = current.isGround() || other.isGround();
                if (groundEdge && !clusterOptions.includeGroundEdges()) {
                    continue;
                }

                // A ground edge is listed whenever includeGroundEdges is set, even if the walk
                // does not cross it.
                if (seenEdges.add(edge.key())) {
                    edges.add(edge);
                }
                if (groundEdge && !clusterOptions.traverseGround()) {
                    continue;
                }
                if (includeBody(other, clusterOptions)) {
                    bodies.add(other);
                }
                if (queued.add(other)) {
                    queue.addLast(other);
                }
            }
        }

        // The version is read after the walk, so any bumps caused by refreshes during the walk are
        // included.
        return new BodyCluster(body, bodies, edges, version(body.dimension()));
    }

    @Override
    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    /**
     * Ground bodies count as members only when the options allow traversing ground.
     */
    private static boolean includeBody(BodyId body, ConstraintClusterOptions options) {
        return !body.isGround() || options.traverseGround();
    }

    /**
     * Refreshes each key just before reading it, so every edge reflects its entry's state at that
     * point.
     */
    private List<ConstraintEdge> edgesForKeys(List<ConstraintKey> keys, boolean refresh) {
        if (keys.isEmpty()) {
            return List.of();
        }

        ArrayList<ConstraintEdge> edges = new ArrayList<>(keys.size());
        for (ConstraintKey key : keys) {
            if (refresh) {
                refreshInternal(key);
            }
            Entry entry = byKey.get(key);
            if (entry != null) {
                edges.add(entry.edge());
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Only ACTIVE entries can be demoted; PENDING and BROKEN entries are left unchanged here, so
     * nothing is ever promoted back to ACTIVE.
     */
    private boolean refreshInternal(ConstraintKey key) {
        Entry entry = byKey.get(key);
        if (entry == null || entry.status != ConstraintStatus.ACTIVE) {
            return false;
        }

        if (entry.handle != null && entry.handle.isValid()) {
            return false;
        }

        // The handle is gone: broken if both bodies are still loaded, otherwise wait for them to load.
        ConstraintEdge previousEdge = entry.edge();
        entry.status = endpointsLoaded(entry.spec) ? ConstraintStatus.BROKEN : ConstraintStatus.PENDING;
        entry.handle = null;
        ConstraintEdge nextEdge = entry.edge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        return true;
    }

    private boolean endpointsLoaded(ConstraintSpec spec) {
        return isBodyLoaded(spec.bodyA()) && isBodyLoaded(spec.bodyB());
    }

    /**
     * Ground is always loaded and never reaches the predicate.
     */
    private boolean isBodyLoaded(BodyId bodyId) {
        return bodyId.isGround() || bodyLoaded.test(bodyId);
    }

    private void addToIndexes(Entry entry) {
        addToIndex(byBody, entry.spec.bodyA(), entry.key);
        addToIndex(byBody, entry.spec.bodyB(), entry.key);
        addToIndex(byOwner, entry.key.owner(), entry.key);
        addToIndex(byDimension, entry.key.owner().dimension(), entry.key);
    }

    private void removeFromIndexes(Entry entry) {
        removeFromIndex(byBody, entry.spec.bodyA(), entry.key);
        removeFromIndex(byBody, entry.spec.bodyB(), entry.key);
        removeFromIndex(byOwner, entry.key.owner(), entry.key);
        removeFromIndex(byDimension, entry.key.owner().dimension(), entry.key);
    }

    private static <K> void addToIndex(Map<K, Set<ConstraintKey>> index, K value, ConstraintKey key) {
        // LinkedHashSet keeps insertion order, which the key lists and records then follow.
        index.computeIfAbsent(value, ignored -> new LinkedHashSet<>()).add(key);
    }

    private static <K> void removeFromIndex(Map<K, Set<ConstraintKey>> index, K value, ConstraintKey key) {
        Set<ConstraintKey> keys = index.get(value);
        if (keys == null) {
            return;
        }

        keys.remove(key);
        // Empty buckets are dropped so the maps do not grow with dead keys and lookups fall back
        // to an empty list.
        if (keys.isEmpty()) {
            index.remove(value);
        }
    }

    /**
     * Gathers the owner dimension and both body dimensions of each non-null edge into a set, so
     * each dimension is bumped at most once per call. Example: an edge whose owner and bodyA are
     * in X and whose bodyB is in Y raises X and Y by 1 each; merge starts an absent dimension at
     * 1.
     */
    private void bumpVersions(ConstraintEdge... edges) {
        LinkedHashSet<ResourceKey<Level>> dimensions = new LinkedHashSet<>();
        for (ConstraintEdge edge : edges) {
            if (edge == null) {
                continue;
            }
            dimensions.add(edge.key().owner().dimension());
            dimensions.add(edge.bodyA().dimension());
            dimensions.add(edge.bodyB().dimension());
        }
        for (ResourceKey<Level> dimension : dimensions) {
            versions.merge(dimension, 1L, Long::sum);
        }
    }

    /**
     * An ACTIVE status with no handle is stored as PENDING so that an ACTIVE entry always has a
     * handle; REMOVED entries have to be deleted, not stored.
     */
    private static ConstraintStatus normalizeStatus(ConstraintStatus status, ConstraintHandle handle) {
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed constraints must be deleted from the mirror cache");
        }
        if (status == ConstraintStatus.ACTIVE && handle == null) {
            return ConstraintStatus.PENDING;
        }
        return status;
    }

    /**
     * Looks at the raw status: BROKEN with a handle keeps no handle, and ACTIVE with null stays
     * null.
     */
    private static ConstraintHandle normalizeHandle(ConstraintStatus status, ConstraintHandle handle) {
        return status == ConstraintStatus.ACTIVE ? handle : null;
    }

    /**
     * One mirrored constraint; key and spec are required non-null, while handle is null whenever
     * status is not ACTIVE.
     */
    private static final class Entry {
        private final ConstraintKey key;
        private ConstraintSpec spec;
        private ConstraintStatus status;
        private ConstraintHandle handle;

        private Entry(ConstraintKey key, ConstraintSpec spec, ConstraintStatus status, ConstraintHandle handle) {
            this.key = Objects.requireNonNull(key, "key");
            this.spec = Objects.requireNonNull(spec, "spec");
            this.status = Objects.requireNonNull(status, "status");
            this.handle = handle;
        }

        /**
         * Builds a new edge on each call; its active flag comes from status, so a status change
         * alters the edge.
         */
        private ConstraintEdge edge() {
            return new ConstraintEdge(key, spec.bodyA(), spec.bodyB(), ConstraintKind.fromSpec(spec), status.active());
        }

        private ConstraintMirrorRecord record() {
            return new ConstraintMirrorRecord(key, spec, status);
        }
    }
}
