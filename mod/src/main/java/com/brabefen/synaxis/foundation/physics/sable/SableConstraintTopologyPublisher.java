/*
 * Keeps an in-memory index of the physics constraints that exist in the Sable backend and
 * publishes each change to it as a topology event. Backend hooks report constraints as they are
 * added and removed. Synaxis code wraps its own constraint creation in withExpectedSynaxisAdd, so
 * the add hook that fires on the same thread tags the entry as declared. bindSynaxisHandle can
 * also attach a key to a handle after creation. Entries are indexed by id, by body and by
 * dimension, and each dimension has a version counter; all of these change under the instance
 * monitor. Events are dispatched after the lock is released and carry an immutable snapshot of the
 * change plus this object as the live view.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.RotaryConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEventBus;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologySource;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.mixin.physics.sable.accessor.RapierConstraintHandleAccessor;

import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SableConstraintTopologyPublisher implements ConstraintTopologyView, SableConstraintHooks.HookSink {

    /**
     * Namespace part of every id that idOf builds.
     */
    private static final String BACKEND_ID = "sable";

    private final ConstraintTopologyEventBus events = new ConstraintTopologyEventBus();
    /**
     * Primary store. byBody and byDimension hold only ids, and addEntry and removeIndexes keep
     * them in step with this map. A body's set lists every entry that has that body at either end.
     */
    private final Map<ConstraintTopologyId, Entry> byId = new HashMap<>();
    private final Map<BodyId, Set<ConstraintTopologyId>> byBody = new HashMap<>();
    private final Map<ResourceKey<Level>, Set<ConstraintTopologyId>> byDimension = new HashMap<>();
    /**
     * Each added or removed entry adds one to its dimension's counter. Metadata-only updates leave
     * it unchanged, and a dimension with no entry reads as 0.
     */
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();
    /**
     * Removal paths only have handles, so the level used for dispatch is looked up here by
     * dimension. Removals in a dimension with no registered level update the indexes but send no
     * event.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    /**
     * Thread-local, so only hooks that run on the calling thread during withExpectedSynaxisAdd see
     * the pending declaration.
     */
    private final ThreadLocal<PendingDeclaration> expectedDeclaration = new ThreadLocal<>();

    /**
     * A later registration for the same dimension replaces the earlier level.
     */
    public synchronized void registerLevel(ServerLevel level) {
        if (level == null) {
            return;
        }
        levels.put(level.dimension(), level);
    }

    public ConstraintTopologyEvents events() {
        return events;
    }

    /**
     * The previous value is restored in finally, so nested calls work. For an outer call with A
     * and an inner call with B, hooks see B during the inner action and A again after it returns.
     * After the outer call the slot is removed. A hook that fires after this returns records the
     * constraint as backend-observed.
     */
    public <T> T withExpectedSynaxisAdd(ConstraintKey key, ConstraintSpec spec, Supplier<T> action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(action, "action");
        var previous = expectedDeclaration.get();
        expectedDeclaration.set(new PendingDeclaration(key, spec));
        try {
            return action.get();
        } finally {
            if (previous == null) {
                expectedDeclaration.remove();
            } else {
                expectedDeclaration.set(previous);
            }
        }
    }

    /**
     * If no entry exists for the handle, this creates a declared entry from the spec's bodies and
     * kind and reports it as BACKEND_ADDED. If an entry exists, only its source, key and handle
     * are rewritten, so its bodies and kind stay as observed.
     */
    public void bindSynaxisHandle(
            ConstraintKey key,
            ConstraintSpec spec,
            PhysicsConstraintHandle nativeHandle
    ) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        if (nativeHandle == null) {
            return;
        }
        // Handles that do not expose the accessor have no id, so they are not tracked.
        ConstraintTopologyId id = idOf(nativeHandle);
        if (id == null) {
            return;
        }
        // The level comes from the key owner's dimension. Re-registering it just puts the same
        // level again.
        ServerLevel level = levelFor(key.owner().dimension());
        if (level != null) {
            registerLevel(level);
        }
        List<ConstraintTopologyEdge> added = List.of();
        synchronized (this) {
            Entry existing = byId.get(id);
            if (existing == null) {
                // With no registered level for that dimension nothing is recorded, because no
                // event could be dispatched for it.
                if (level == null) {
                    return;
                }
                Entry created = new Entry(
                        id,
                        spec.bodyA(),
                        spec.bodyB(),
                        kindOf(spec),
                        ConstraintTopologySource.SYNAXIS_DECLARED,
                        key,
                        nativeHandle
                );
                addEntry(created);
                added = List.of(created.edge());
            } else if (existing.source != ConstraintTopologySource.SYNAXIS_DECLARED
                    || !Objects.equals(existing.declaredKey, key)
                    || existing.handle != nativeHandle) {
                // A metadata-only change: no version bump and no event, since the edge's bodies
                // and kind are unchanged.
                byId.put(id, existing.withDeclaredKey(key, nativeHandle));
            }
        }
        // Dispatch happens outside the synchronized block, so listeners that query this view run
        // without holding its lock.
        if (level != null && !added.isEmpty()) {
            dispatch(level, ConstraintTopologyCause.BACKEND_ADDED, added, List.of());
        }
    }

    /**
     * Null handles and handles without an id are dropped here. Duplicates and ids with no entry
     * are handled by removeByIds.
     */
    public void removeObservedHandles(
            Collection<? extends PhysicsConstraintHandle> handles,
            ConstraintTopologyCause cause
    ) {
        if (handles == null || handles.isEmpty()) {
            return;
        }
        ArrayList<ConstraintTopologyId> ids = new ArrayList<>(handles.size());
        for (PhysicsConstraintHandle handle : handles) {
            ConstraintTopologyId id = handle == null ? null : idOf(handle);
            if (id != null) {
                ids.add(id);
            }
        }
        removeByIds(ids, cause);
    }

    public void pruneInvalidHandles(ResourceKey<Level> dimension) {
        Objects.requireNonNull(dimension, "dimension");
    }

    /**
     * A missing sublevel stands for the ground body of the level's dimension. When a declaration
     * is pending, the kind comes from its spec, which can yield NO_CONTACT, a kind that backend
     * configurations never map to.
     */
    @Override
    public void onConstraintAdded(
            ServerLevel level,
            ServerSubLevel sublevelA,
            ServerSubLevel sublevelB,
            PhysicsConstraintConfiguration<?> configuration,
            PhysicsConstraintHandle handle
    ) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(configuration, "configuration");
        Objects.requireNonNull(handle, "handle");
        registerLevel(level);
        ConstraintTopologyId id = idOf(handle);
        if (id == null) {
            return;
        }

        // The declaration is read but not cleared. Every constraint added on this thread during
        // the same withExpectedSynaxisAdd action gets the same key.
        PendingDeclaration declaration = expectedDeclaration.get();
        ConstraintTopologySource source = declaration == null
                ? ConstraintTopologySource.BACKEND_OBSERVED
                : ConstraintTopologySource.SYNAXIS_DECLARED;
        ConstraintKey declaredKey = declaration == null ? null : declaration.key();
        BodyId bodyA = sublevelA == null ? BodyId.ground(level.dimension()) : SableBodyIds.of(level, sublevelA);
        BodyId bodyB = sublevelB == null ? BodyId.ground(level.dimension()) : SableBodyIds.of(level, sublevelB);
        // kindOf(spec) throws IllegalArgumentException for a spec type it does not list, before
        // any state is changed.
        ConstraintKind kind = declaration == null ? kindOf(configuration) : kindOf(declaration.spec());

        List<ConstraintTopologyEdge> added = List.of();
        List<ConstraintTopologyEdge> removed = List.of();
        synchronized (this) {
            Entry existing = byId.get(id);
            Entry next = new Entry(id, bodyA, bodyB, kind, source, declaredKey, handle);
            if (existing == null) {
                addEntry(next);
                added = List.of(next.edge());
            } else if (!existing.sameTopology(next)) {
                removeEntry(existing);
                addEntry(next);
                removed = List.of(existing.edge());
                added = List.of(next.edge());
            } else {
                // Same bodies and kind: the entries are merged silently and no event is sent.
                byId.put(id, existing.mergeMetadata(next));
            }
        }

        // Replacements are also reported with the BACKEND_ADDED cause.
        if (!added.isEmpty() || !removed.isEmpty()) {
            dispatch(level, ConstraintTopologyCause.BACKEND_ADDED, added, removed);
        }
    }

    /**
     * A null handle fails the instanceof check in idOf and is ignored.
     */
    @Override
    public void onConstraintRemoving(PhysicsConstraintHandle handle) {
        ConstraintTopologyId id = idOf(handle);
        if (id == null) {
            return;
        }
        removeByIds(List.of(id), ConstraintTopologyCause.BACKEND_REMOVED);
    }

    @Override
    public synchronized Optional<ConstraintTopologyEdge> edge(ConstraintTopologyId id) {
        Entry entry = byId.get(id);
        return entry == null ? Optional.empty() : Optional.of(entry.edge());
    }

    /**
     * The returned list is immutable and follows insertion order of the body's id set.
     */
    @Override
    public synchronized List<ConstraintTopologyEdge> edgesOf(BodyId body) {
        Set<ConstraintTopologyId> ids = byBody.get(body);
        return ids == null || ids.isEmpty() ? List.of() : edgesFor(ids);
    }

    @Override
    public synchronized List<ConstraintTopologyEdge> edges(ResourceKey<Level> dimension) {
        Set<ConstraintTopologyId> ids = byDimension.get(dimension);
        return ids == null || ids.isEmpty() ? List.of() : edgesFor(ids);
    }

    /**
     * A dimension that has never changed, or was cleared, reports 0.
     */
    @Override
    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    /**
     * Versions restart at 0 after this, so the same version number can be reported again in a new
     * session. ThreadLocal.remove only clears the calling thread's pending declaration.
     */
    public synchronized void clearSessionState() {
        byId.clear();
        byBody.clear();
        byDimension.clear();
        versions.clear();
        levels.clear();
        expectedDeclaration.remove();
    }

    /**
     * Ids are de-duplicated in first-seen order and nulls are dropped. Each id that has an entry
     * is removed and bumps its dimension's version. Removed edges are grouped so each dimension
     * gets one event. For example, ids [x, y, x] with x in one dimension and y in another give two
     * events with one edge each, and each version goes up by 1.
     */
    private void removeByIds(Collection<ConstraintTopologyId> ids, ConstraintTopologyCause cause) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        LinkedHashMap<ResourceKey<Level>, ArrayList<ConstraintTopologyEdge>> removedByDimension = new LinkedHashMap<>();
        synchronized (this) {
            LinkedHashSet<ConstraintTopologyId> uniqueIds = new LinkedHashSet<>(ids);
            uniqueIds.remove(null);
            if (uniqueIds.isEmpty()) {
                return;
            }
            for (ConstraintTopologyId id : uniqueIds) {
                Entry entry = byId.remove(id);
                if (entry == null) {
                    continue;
                }
                removeIndexes(entry);
                // The version goes up once per removed entry, not once per call.
                versions.merge(entry.dimension(), 1L, Long::sum);
                removedByDimension.computeIfAbsent(entry.dimension(), ignored -> new ArrayList<>())
                        .add(entry.edge());
            }
        }

        for (var entry : removedByDimension.entrySet()) {
            ServerLevel level = levelFor(entry.getKey());
            if (level != null) {
                dispatch(level, cause, List.of(), List.copyOf(entry.getValue()));
            }
        }
    }

    private synchronized ServerLevel levelFor(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /**
     * Dimension is taken from bodyA. If both ends are the same body, the set stores the id only
     * once.
     */
    private synchronized void addEntry(Entry entry) {
        byId.put(entry.id, entry);
        addToIndex(byBody, entry.bodyA, entry.id);
        addToIndex(byBody, entry.bodyB, entry.id);
        addToIndex(byDimension, entry.dimension(), entry.id);
        versions.merge(entry.dimension(), 1L, Long::sum);
    }

    /**
     * Used for the replace case. The caller adds the new entry right after, so the id is briefly
     * absent while the lock is held.
     */
    private synchronized void removeEntry(Entry entry) {
        byId.remove(entry.id);
        removeIndexes(entry);
        versions.merge(entry.dimension(), 1L, Long::sum);
    }

    private synchronized void removeIndexes(Entry entry) {
        removeFromIndex(byBody, entry.bodyA, entry.id);
        removeFromIndex(byBody, entry.bodyB, entry.id);
        removeFromIndex(byDimension, entry.dimension(), entry.id);
    }

    /**
     * Ids without an entry are skipped. The copy keeps callers from mutating or observing later
     * changes.
     */
    private synchronized List<ConstraintTopologyEdge> edgesFor(Collection<ConstraintTopologyId> ids) {
        ArrayList<ConstraintTopologyEdge> edges = new ArrayList<>(ids.size());
        for (ConstraintTopologyId id : ids) {
            Entry entry = byId.get(id);
            if (entry != null) {
                edges.add(entry.edge());
            }
        }
        return List.copyOf(edges);
    }

    /**
     * Does nothing when both lists are empty. The version in the snapshot is read at dispatch
     * time, after the change has been applied.
     */
    private void dispatch(
            ServerLevel level,
            ConstraintTopologyCause cause,
            List<ConstraintTopologyEdge> addedEdges,
            List<ConstraintTopologyEdge> removedEdges
    ) {
        if ((addedEdges == null || addedEdges.isEmpty()) && (removedEdges == null || removedEdges.isEmpty())) {
            return;
        }
        List<ConstraintTopologyEdge> safeAdded = addedEdges == null ? List.of() : List.copyOf(addedEdges);
        List<ConstraintTopologyEdge> safeRemoved = removedEdges == null ? List.of() : List.copyOf(removedEdges);
        events.dispatch(new ConstraintTopologyContextSnapshot(
                level,
                cause,
                version(level.dimension()),
                safeAdded,
                safeRemoved,
                affectedBodies(safeAdded, safeRemoved),
                this
        ));
    }

    /**
     * Removed edges are listed first, then added ones, with duplicates dropped and order kept. For
     * example, removed (A,B) and added (B,C) give [A, B, C].
     */
    private static List<BodyId> affectedBodies(
            Collection<ConstraintTopologyEdge> addedEdges,
            Collection<ConstraintTopologyEdge> removedEdges
    ) {
        LinkedHashSet<BodyId> bodies = new LinkedHashSet<>();
        for (ConstraintTopologyEdge edge : removedEdges) {
            bodies.add(edge.bodyA());
            bodies.add(edge.bodyB());
        }
        for (ConstraintTopologyEdge edge : addedEdges) {
            bodies.add(edge.bodyA());
            bodies.add(edge.bodyB());
        }
        return List.copyOf(bodies);
    }

    /**
     * The id string is the scene id and the native handle joined by a colon, so the same native
     * handle in two scenes gives two different ids.
     */
    private static ConstraintTopologyId idOf(PhysicsConstraintHandle handle) {
        if (handle instanceof RapierConstraintHandleAccessor accessor) {
            return new ConstraintTopologyId(
                    BACKEND_ID,
                    accessor.synaxis$getSceneId() + ":" + accessor.synaxis$getNativeHandle()
            );
        }
        return null;
    }

    private static ConstraintKind kindOf(ConstraintSpec spec) {
        return switch (spec) {
            case FixedConstraintSpec ignored -> ConstraintKind.FIXED;
            case FreeConstraintSpec ignored -> ConstraintKind.FREE;
            case NoContactConstraintSpec ignored -> ConstraintKind.NO_CONTACT;
            case GenericConstraintSpec ignored -> ConstraintKind.GENERIC;
            case RotaryConstraintSpec ignored -> ConstraintKind.ROTARY;
            default -> throw new IllegalArgumentException("Unsupported constraint spec: " + spec.getClass().getName());
        };
    }

    /**
     * Checked in a fixed order. Any other configuration is logged and mapped to GENERIC rather
     * than rejected, so backend adds are never refused here.
     */
    private static ConstraintKind kindOf(PhysicsConstraintConfiguration<?> configuration) {
        if (configuration instanceof FixedConstraintConfiguration) {
            return ConstraintKind.FIXED;
        }
        if (configuration instanceof FreeConstraintConfiguration) {
            return ConstraintKind.FREE;
        }
        if (configuration instanceof RotaryConstraintConfiguration) {
            return ConstraintKind.ROTARY;
        }
        if (configuration instanceof GenericConstraintConfiguration) {
            return ConstraintKind.GENERIC;
        }
        Synaxis.LOGGER.warn("Unknown backend constraint configuration {}, treating it as GENERIC in topology view", configuration.getClass().getName());
        return ConstraintKind.GENERIC;
    }

    /**
     * Sets are created on first use. LinkedHashSet keeps query results in insertion order.
     */
    private static <K> void addToIndex(Map<K, Set<ConstraintTopologyId>> index, K value, ConstraintTopologyId id) {
        index.computeIfAbsent(value, ignored -> new LinkedHashSet<>()).add(id);
    }

    /**
     * Empty sets are removed so the maps do not keep keys with no constraints left.
     */
    private static <K> void removeFromIndex(Map<K, Set<ConstraintTopologyId>> index, K value, ConstraintTopologyId id) {
        Set<ConstraintTopologyId> ids = index.get(value);
        if (ids == null) {
            return;
        }
        ids.remove(id);
        if (ids.isEmpty()) {
            index.remove(value);
        }
    }

    private record PendingDeclaration(ConstraintKey key, ConstraintSpec spec) {
    }

    /**
     * The compact constructor copies each list, so listeners get immutable lists. A null list
     * would throw a NullPointerException from List.copyOf.
     */
    private record ConstraintTopologyContextSnapshot(
            ServerLevel level,
            ConstraintTopologyCause cause,
            long topologyVersion,
            List<ConstraintTopologyEdge> addedEdges,
            List<ConstraintTopologyEdge> removedEdges,
            List<BodyId> affectedBodies,
            ConstraintTopologyView topology
    ) implements ConstraintTopologyContext {
        private ConstraintTopologyContextSnapshot {
            addedEdges = List.copyOf(addedEdges);
            removedEdges = List.copyOf(removedEdges);
            affectedBodies = List.copyOf(affectedBodies);
        }
    }

    /**
     * Immutable. Every update builds a new Entry and puts it into byId under the same id.
     */
    private static final class Entry {
        private final ConstraintTopologyId id;
        private final BodyId bodyA;
        private final BodyId bodyB;
        private final ConstraintKind kind;
        private final ConstraintTopologySource source;
        private final ConstraintKey declaredKey;
        private final PhysicsConstraintHandle handle;

        private Entry(
                ConstraintTopologyId id,
                BodyId bodyA,
                BodyId bodyB,
                ConstraintKind kind,
                ConstraintTopologySource source,
                ConstraintKey declaredKey,
                PhysicsConstraintHandle handle
        ) {
            this.id = Objects.requireNonNull(id, "id");
            this.bodyA = Objects.requireNonNull(bodyA, "bodyA");
            this.bodyB = Objects.requireNonNull(bodyB, "bodyB");
            this.kind = Objects.requireNonNull(kind, "kind");
            this.source = Objects.requireNonNull(source, "source");
            // Null for backend-observed entries that were never bound to a key.
            this.declaredKey = declaredKey;
            this.handle = Objects.requireNonNull(handle, "handle");
        }

        private ResourceKey<Level> dimension() {
            return bodyA.dimension();
        }

        private ConstraintTopologyEdge edge() {
            return new ConstraintTopologyEdge(id, bodyA, bodyB, kind, source, declaredKey);
        }

        /**
         * Compares only bodies and kind; source, key and handle are treated as metadata.
         */
        private boolean sameTopology(Entry other) {
            return bodyA.equals(other.bodyA)
                    && bodyB.equals(other.bodyB)
                    && kind == other.kind;
        }

        /**
         * Declared wins over observed, an existing key is kept over the new one, and the newer
         * handle is taken. For example, an observed entry with no key merged with a declared one
         * with key K becomes declared with K.
         */
        private Entry mergeMetadata(Entry other) {
            ConstraintTopologySource mergedSource = source == ConstraintTopologySource.SYNAXIS_DECLARED
                    || other.source == ConstraintTopologySource.SYNAXIS_DECLARED
                    ? ConstraintTopologySource.SYNAXIS_DECLARED
                    : ConstraintTopologySource.BACKEND_OBSERVED;
            ConstraintKey mergedKey = declaredKey != null ? declaredKey : other.declaredKey;
            return new Entry(id, bodyA, bodyB, kind, mergedSource, mergedKey, other.handle);
        }

        private Entry withDeclaredKey(ConstraintKey key, PhysicsConstraintHandle handle) {
            return new Entry(id, bodyA, bodyB, kind, ConstraintTopologySource.SYNAXIS_DECLARED, key, handle);
        }
    }
}
