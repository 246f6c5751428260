/*
 * Keeps an in-memory cache of constraint records, each holding a spec, configuration, status and
 * optional runtime binding, with secondary indexes by body, owner and owner dimension. Mutators
 * change an entry, keep the indexes in step, and bump two per-dimension counters: the graph
 * version only when the entry's graph edge changes, and the record version on every record change.
 * Graph queries build ConstraintEdge values from entries whose spec participates in the graph, and
 * can first call refreshInternal to demote ACTIVE entries whose binding is missing or invalid.
 * Every public method synchronizes on the instance, so nested calls such as replaceAllDimension
 * calling put re-enter the same monitor.
 */
package com.brabefen.synaxis.foundation.physics.constraint.graph;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntimeBinding;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.owner.BlockConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;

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
     * Primary store; the other three key maps only index keys held here. An entry whose two bodies
     * are equal appears once in that body's set, because the index values are sets.
     */
    private final Map<ConstraintKey, Entry> byKey = new HashMap<>();
    private final Map<BodyId, Set<ConstraintKey>> byBody = new HashMap<>();
    private final Map<ConstraintOwner, Set<ConstraintKey>> byOwner = new HashMap<>();
    /**
     * Indexed by the owner's dimension, not by the bodies' dimensions, so a constraint between
     * bodies in another dimension is still listed under its owner's dimension.
     */
    private final Map<ResourceKey<Level>, Set<ConstraintKey>> byDimension = new HashMap<>();
    /**
     * Graph version per dimension. bumpVersions raises it for the owner's dimension and both
     * bodies' dimensions whenever an edge appears, disappears or changes.
     */
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();
    /**
     * Record version per owner dimension, raised on every change to a stored record, including
     * configuration-only changes that leave the graph version alone.
     */
    private final Map<ResourceKey<Level>, Long> recordVersions = new HashMap<>();
    /**
     * The default treats every non-ground body as loaded; ground bodies count as loaded anyway
     * through isBodyLoaded, whatever the predicate says.
     */
    private Predicate<BodyId> bodyLoaded = bodyId -> !bodyId.isGround();

    /**
     * Passing null restores the default predicate.
     */
    public synchronized void setBodyLoadedPredicate(Predicate<BodyId> bodyLoaded) {
        this.bodyLoaded = bodyLoaded == null ? bodyId -> !bodyId.isGround() : bodyLoaded;
    }

    public synchronized void put(ConstraintKey key, ConstraintSpec spec, ConstraintStatus status, ConstraintRuntimeBinding binding) {
        put(key, spec, ConstraintConfiguration.EMPTY, status, binding);
    }

    /**
     * Replaces any existing entry under the key. The old entry is unindexed before the new one is
     * indexed because the new spec may name different bodies. When the old and new graph edges are
     * equal by equals, the graph version stays put, but the record version is always bumped.
     */
    public synchronized void put(ConstraintKey key, ConstraintSpec spec, ConstraintConfiguration configuration, ConstraintStatus status, ConstraintRuntimeBinding binding) {
        Entry previous = byKey.remove(key);
        ConstraintEdge previousEdge = previous == null ? null : previous.graphEdge();
        if (previous != null) {
            removeFromIndexes(previous);
        }

        // Normalization turns ACTIVE without a binding into PENDING and drops the binding for any
        // non-ACTIVE status; REMOVED is rejected with IllegalArgumentException.
        Entry entry = new Entry(
                key,
                spec,
                configuration == null ? ConstraintConfiguration.EMPTY : configuration,
                normalizeStatus(status, binding),
                normalizeBinding(status, binding)
        );
        byKey.put(key, entry);
        addToIndexes(entry);
        ConstraintEdge nextEdge = entry.graphEdge();
        // graphEdge is null for specs that do not join the graph; bumpVersions skips nulls, so a
        // non-graph entry bumps nothing here.
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        bumpRecordVersion(key.owner().dimension());
    }

    /**
     * Returns the removed entry's binding so the caller can detach it. Removing a non-graph entry
     * passes a null edge, so only the record version moves.
     */
    public synchronized Optional<ConstraintRuntimeBinding> removeRecord(ConstraintKey key) {
        Entry entry = byKey.remove(key);
        if (entry == null) {
            return Optional.empty();
        }
        removeFromIndexes(entry);
        bumpVersions(entry.graphEdge());
        bumpRecordVersion(entry.key.owner().dimension());
        return Optional.ofNullable(entry.binding);
    }

    /**
     * Returns the binding held before the update, not the new one. The spec is unchanged, so the
     * indexes need no update; a status change alters the edge's active flag and therefore bumps
     * the graph version.
     */
    public synchronized Optional<ConstraintRuntimeBinding> updateState(
            ConstraintKey key,
            ConstraintStatus status,
            ConstraintRuntimeBinding binding
    ) {
        Entry entry = byKey.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        ConstraintEdge previousEdge = entry.graphEdge();
        ConstraintRuntimeBinding previousBinding = entry.binding;
        entry.status = normalizeStatus(status, binding);
        entry.binding = normalizeBinding(status, binding);
        ConstraintEdge nextEdge = entry.graphEdge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        bumpRecordVersion(key.owner().dimension());
        return Optional.ofNullable(previousBinding);
    }

    /**
     * Re-indexes because the new spec may connect different bodies. A null spec throws
     * NullPointerException. Returns false without any change when the key is unknown.
     */
    public synchronized boolean updateSpec(ConstraintKey key, ConstraintSpec spec) {
        Entry entry = byKey.get(key);
        if (entry == null) {
            return false;
        }
        ConstraintEdge previousEdge = entry.graphEdge();
        removeFromIndexes(entry);
        entry.spec = Objects.requireNonNull(spec, "spec");
        addToIndexes(entry);
        ConstraintEdge nextEdge = entry.graphEdge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        bumpRecordVersion(key.owner().dimension());
        return true;
    }

    /**
     * Configuration is not part of ConstraintEdge, so only the record version is bumped; a null
     * configuration is stored as EMPTY.
     */
    public synchronized boolean updateConfiguration(ConstraintKey key, ConstraintConfiguration configuration) {
        Entry entry = byKey.get(key);
        if (entry == null) {
            return false;
        }
        entry.configuration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
        bumpRecordVersion(key.owner().dimension());
        return true;
    }

    /**
     * Yields a binding only for ACTIVE entries that hold one; with refresh true, an ACTIVE entry
     * whose binding has become invalid is first demoted, so this returns empty.
     */
    public synchronized Optional<ConstraintRuntimeBinding> activeBinding(ConstraintKey key, boolean refresh) {
        if (refresh) {
            refreshInternal(key);
        }
        Entry entry = byKey.get(key);
        if (entry == null || entry.status != ConstraintStatus.ACTIVE || entry.binding == null) {
            return Optional.empty();
        }
        return Optional.of(entry.binding);
    }

    public synchronized Optional<ConstraintSpec> spec(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.spec);
    }

    public synchronized Optional<ConstraintConfiguration> configuration(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.configuration);
    }

    public synchronized Optional<ConstraintMirrorRecord> record(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.record());
    }

    public synchronized Optional<ConstraintStatus> status(ConstraintKey key) {
        Entry entry = byKey.get(key);
        return entry == null ? Optional.empty() : Optional.of(entry.status);
    }

    public synchronized boolean contains(ConstraintKey key) {
        return byKey.containsKey(key);
    }

    /**
     * Returns true only when refreshInternal changed the entry's status.
     */
    public synchronized boolean refresh(ConstraintKey key) {
        return refreshInternal(key);
    }

    /**
     * Returns a copy, so callers may iterate while this runtime is mutated.
     */
    public synchronized List<ConstraintKey> keysOf(BodyId body) {
        Set<ConstraintKey> keys = byBody.get(body);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    public synchronized List<ConstraintKey> keysOwnedBy(ConstraintOwner owner) {
        if (owner == null) {
            return List.of();
        }
        Set<ConstraintKey> keys = byOwner.get(owner);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    /**
     * Wraps the position in a BlockConstraintOwner; lookup then depends on that owner's equals and
     * hashCode matching the one stored by put.
     */
    public synchronized List<ConstraintKey> keysOwnedBy(WorldBlockPos owner) {
        return owner == null ? List.of() : keysOwnedBy(new BlockConstraintOwner(owner));
    }

    public synchronized List<ConstraintKey> keys(ResourceKey<Level> dimension) {
        Set<ConstraintKey> keys = byDimension.get(dimension);
        return keys == null ? List.of() : List.copyOf(keys);
    }

    /**
     * Rebuilds a record snapshot for each key indexed under the dimension, in index insertion
     * order.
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
     * The key list comes from keys(), a copy, so removeRecord can shrink byDimension while this
     * loop runs. Incoming records are stored with a null binding, so an ACTIVE record comes back
     * as PENDING. Records owned by another dimension are skipped. The bindings of the removed
     * entries are returned for the caller to detach.
     */
    public synchronized List<ConstraintRuntimeBinding> replaceAllDimension(
            ResourceKey<Level> dimension,
            Iterable<ConstraintMirrorRecord> records
    ) {
        ArrayList<ConstraintRuntimeBinding> detachedBindings = new ArrayList<>();
        List<ConstraintKey> existingKeys = keys(dimension);
        for (ConstraintKey key : existingKeys) {
            removeRecord(key).ifPresent(detachedBindings::add);
        }
        for (ConstraintMirrorRecord record : records) {
            if (!record.key().owner().dimension().equals(dimension)) {
                continue;
            }
            put(record.key(), record.spec(), record.configuration(), record.status(), null);
        }
        return List.copyOf(detachedBindings);
    }

    /**
     * Also drops all version counters, so version and recordVersion report 0 again for every
     * dimension.
     */
    public synchronized void clear() {
        byKey.clear();
        byBody.clear();
        byOwner.clear();
        byDimension.clear();
        versions.clear();
        recordVersions.clear();
    }

    /**
     * Returns empty for a stored key whose spec does not participate in the graph, even though
     * contains would report true.
     */
    @Override
    public synchronized Optional<ConstraintEdge> edge(ConstraintKey key, boolean refresh) {
        if (refresh) {
            refreshInternal(key);
        }
        Entry entry = byKey.get(key);
        if (entry == null || !entry.spec.participatesInGraph()) {
            return Optional.empty();
        }
        return Optional.of(entry.edge());
    }

    @Override
    public synchronized List<ConstraintEdge> edgesOf(BodyId body, boolean refresh) {
        return edgesForKeys(keysOf(body), refresh);
    }

    @Override
    public synchronized List<ConstraintEdge> edgesOwnedBy(ConstraintOwner owner, boolean refresh) {
        return edgesForKeys(keysOwnedBy(owner), refresh);
    }

    public synchronized List<ConstraintEdge> edgesOwnedBy(WorldBlockPos owner, boolean refresh) {
        return owner == null ? List.of() : edgesOwnedBy(new BlockConstraintOwner(owner), refresh);
    }

    @Override
    public synchronized BodyCluster clusterOf(BodyId body, ConstraintClusterOptions options, boolean refresh) {
        ConstraintClusterOptions clusterOptions = options == null ? ConstraintClusterOptions.controlCraftDefault() : options;
        LinkedHashSet<BodyId> bodies = new LinkedHashSet<>();
        ArrayList<ConstraintEdge> edges = new ArrayList<>();
        HashSet<ConstraintKey> seenEdges = new HashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();
        HashSet<BodyId> queued = new HashSet<>();

        // The start body is always queued and explored even when it is excluded from the result,
        // so starting at ground still collects the edges touching ground.
        if (includeBody(body, clusterOptions)) {
            bodies.add(body);
        }
        queue.add(body);
        queued.add(body);

        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintEdge edge : edgesForKeys(keysOf(current), refresh)) {
                if (!clusterOptions.includeInactive() && !edge.active()) {
                    continue;
                }

                // Edges for which other(current) gives nothing are skipped entirely.
                Optional<BodyId> maybeOther = edge.other(current);
                if (maybeOther.isEmpty()) {
                    continue;
                }
                BodyId other = maybeOther.get();
                boolean groundEdge = current.isGround() || other.isGround();
                if (groundEdge && !clusterOptions.includeGroundEdges()) {
                    continue;
                }
                // Each edge is reached from both of its endpoints; deduplicating by key lists it
                // once.
                if (seenEdges.add(edge.key())) {
                    edges.add(edge);
                }
                // A ground edge may be recorded without being crossed, which keeps unrelated
                // bodies attached to the same ground out of the cluster.
                if (groundEdge && !clusterOptions.traverseGround()) {
                    continue;
                }
                if (includeBody(other, clusterOptions)) {
                    bodies.add(other);
                }
                // queued stops cycles and repeat visits; bodies decides membership in the result,
                // so the two sets can differ for ground.
                if (queued.add(other)) {
                    queue.addLast(other);
                }
            }
        }

        // The cluster is stamped with the graph version of the start body's dimension, not the
        // owner dimensions of the edges it collected.
        return new BodyCluster(body, bodies, edges, version(body.dimension()));
    }

    @Override
    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    public synchronized long recordVersion(ResourceKey<Level> dimension) {
        return recordVersions.getOrDefault(dimension, 0L);
    }

    private static boolean includeBody(BodyId body, ConstraintClusterOptions options) {
        return !body.isGround() || options.traverseGround();
    }

    /**
     * With refresh true, each key is refreshed before its edge is built, so a demoted entry
     * appears with its active flag cleared. Keys whose entry is missing or does not join the graph
     * are skipped.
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
            if (entry != null && entry.spec.participatesInGraph()) {
                edges.add(entry.edge());
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Only ACTIVE entries whose binding is null or reports invalid are changed; every other case
     * returns false without touching the versions.
     */
    private boolean refreshInternal(ConstraintKey key) {
        Entry entry = byKey.get(key);
        if (entry == null || entry.status != ConstraintStatus.ACTIVE) {
            return false;
        }
        if (entry.binding != null && entry.binding.isValid()) {
            return false;
        }

        // Binding lost: broken if both bodies are still loaded, otherwise waiting for them to load.
        ConstraintEdge previousEdge = entry.graphEdge();
        // Ground endpoints count as loaded, so a constraint to ground depends only on the other
        // body's load state.
        entry.status = endpointsLoaded(entry.spec) ? ConstraintStatus.BROKEN : ConstraintStatus.PENDING;
        entry.binding = null;
        ConstraintEdge nextEdge = entry.graphEdge();
        if (!Objects.equals(previousEdge, nextEdge)) {
            bumpVersions(previousEdge, nextEdge);
        }
        bumpRecordVersion(entry.key.owner().dimension());
        return true;
    }

    private boolean endpointsLoaded(ConstraintSpec spec) {
        return isBodyLoaded(spec.bodyA()) && isBodyLoaded(spec.bodyB());
    }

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

    /**
     * LinkedHashSet keeps keys in insertion order, which fixes the iteration order of keysOf, keys
     * and records.
     */
    private static <K> void addToIndex(Map<K, Set<ConstraintKey>> index, K value, ConstraintKey key) {
        index.computeIfAbsent(value, ignored -> new LinkedHashSet<>()).add(key);
    }

    /**
     * An emptied set is removed, so an index never keeps empty buckets and the lookups above
     * return List.of() for absent values.
     */
    private static <K> void removeFromIndex(Map<K, Set<ConstraintKey>> index, K value, ConstraintKey key) {
        Set<ConstraintKey> keys = index.get(value);
        if (keys == null) {
            return;
        }
        keys.remove(key);
        if (keys.isEmpty()) {
            index.remove(value);
        }
    }

    /**
     * Collects distinct dimensions first, so each dimension rises by exactly one per call. For
     * example, previous and next edges both owned by and joining bodies in one dimension raise
     * that dimension by one, not two.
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
     * A null dimension is ignored.
     */
    private void bumpRecordVersion(ResourceKey<Level> dimension) {
        if (dimension != null) {
            recordVersions.merge(dimension, 1L, Long::sum);
        }
    }

    /**
     * REMOVED is never stored; callers delete the entry instead.
     */
    private static ConstraintStatus normalizeStatus(ConstraintStatus status, ConstraintRuntimeBinding binding) {
        if (status == ConstraintStatus.REMOVED) {
            throw new IllegalArgumentException("Removed constraints must be deleted from the mirror cache");
        }
        if (status == ConstraintStatus.ACTIVE && binding == null) {
            return ConstraintStatus.PENDING;
        }
        return status;
    }

    private static ConstraintRuntimeBinding normalizeBinding(ConstraintStatus status, ConstraintRuntimeBinding binding) {
        return status == ConstraintStatus.ACTIVE ? binding : null;
    }

    /**
     * Mutable record behind each key. The key is fixed, while the spec, configuration, status and
     * binding are replaced in place under the runtime's lock.
     */
    private static final class Entry {
        private final ConstraintKey key;
        private ConstraintSpec spec;
        private ConstraintConfiguration configuration;
        private ConstraintStatus status;
        private ConstraintRuntimeBinding binding;

        private Entry(
                ConstraintKey key,
                ConstraintSpec spec,
                ConstraintConfiguration configuration,
                ConstraintStatus status,
                ConstraintRuntimeBinding binding
        ) {
            this.key = Objects.requireNonNull(key, "key");
            this.spec = Objects.requireNonNull(spec, "spec");
            this.configuration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
            this.status = Objects.requireNonNull(status, "status");
            this.binding = binding;
        }

        /**
         * Built anew on each call; its active flag comes from status.active(), so status changes
         * show up in the next edge built.
         */
        private ConstraintEdge edge() {
            return new ConstraintEdge(
                    key,
                    spec.bodyA(),
                    spec.bodyB(),
                    ConstraintKind.fromSpec(spec),
                    status.active()
            );
        }

        /**
         * Null for non-graph specs; comparing these values before and after a change decides
         * whether the graph version moves.
         */
        private ConstraintEdge graphEdge() {
            return spec.participatesInGraph() ? edge() : null;
        }

        /**
         * Snapshot without the binding, which is why replaceAllDimension must restore records with
         * no binding.
         */
        private ConstraintMirrorRecord record() {
            return new ConstraintMirrorRecord(key, spec, configuration, status);
        }
    }
}
