/*
 * Keeps a live, indexed view of the physics constraints held by the Sable backend, and reports
 * each change as an event. Entries are keyed by an id built from the scene id and the native
 * handle, with reverse indexes by body and by dimension, and a counter per dimension that rises by
 * one for every entry added or removed. Backend hooks and the Synaxis-side calls change the maps
 * under the instance lock and collect the edges that changed. Events are then sent outside the
 * lock, and only for dimensions whose ServerLevel has been registered. A thread-local pending
 * declaration lets an add hook that fires inside withExpectedSynaxisAdd mark its edge as
 * Synaxis-declared.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKind;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.RotaryConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEventBus;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologySource;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.mixin.physics.sable.accessor.RapierConstraintHandleAccessor;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.fixed.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration;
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
     * Prefix of every id that idOf builds.
     */
    private static final String BACKEND_ID = "sable";

    private final ConstraintTopologyEventBus events = new ConstraintTopologyEventBus();

    /**
     * Primary store; byBody and byDimension are reverse indexes that addEntry and removeIndexes
     * keep in step with it, and an index key is dropped once its set becomes empty.
     */
    private final Map<ConstraintTopologyId, Entry> byId = new HashMap<>();
    private final Map<BodyId, Set<ConstraintTopologyId>> byBody = new HashMap<>();
    private final Map<ResourceKey<Level>, Set<ConstraintTopologyId>> byDimension = new HashMap<>();
    /**
     * Per-dimension change counter; a dimension with no entry reads as 0 through version.
     */
    private final Map<ResourceKey<Level>, Long> versions = new HashMap<>();
    /**
     * Needed to dispatch events: a change in a dimension with no registered level still updates
     * the maps but sends no event.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();

    /**
     * Set only while withExpectedSynaxisAdd runs on this thread, so onConstraintAdded sees it only
     * when the backend hook fires synchronously inside the supplied action.
     */
    private final ThreadLocal<PendingDeclaration> expectedDeclaration = new ThreadLocal<>();

    /**
     * A null level is ignored; registering a second level for the same dimension replaces the
     * first.
     */
    public synchronized void registerLevel(ServerLevel level) {
        if (level != null) {
            levels.put(level.dimension(), level);
        }
    }

    public ConstraintTopologyEvents events() {
        return events;
    }

    /**
     * Saves and restores any outer declaration, so nested calls work: the inner declaration
     * applies during the inner action and the outer one returns afterwards. The thread-local is
     * cleared once the outermost call ends, even if the action throws.
     */
    public <T> T withExpectedSynaxisAdd(ConstraintKey key, ConstraintSpec spec, Supplier<T> action) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        Objects.requireNonNull(action, "action");
        PendingDeclaration previous = expectedDeclaration.get();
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
     * Binds a Synaxis key to a handle after creation. It returns quietly when the handle is not a
     * SableConstraintHandle or yields no id. An unseen id becomes a Synaxis-declared entry, with
     * its kind taken from the spec, and a BACKEND_ADDED event. A known id is only relabelled.
     */
    public void bindSynaxisHandle(ConstraintKey key, ConstraintSpec spec, ConstraintHandle handle) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(spec, "spec");
        PhysicsConstraintHandle nativeHandle = nativeHandle(handle);
        if (nativeHandle == null) {
            return;
        }
        ConstraintTopologyId id = idOf(nativeHandle);
        if (id == null) {
            return;
        }
        ServerLevel level = levelFor(key.owner().dimension());
        if (level != null) {
            registerLevel(level);
        }
        List<ConstraintTopologyEdge> added = List.of();
        synchronized (this) {
            Entry existing = byId.get(id);
            if (existing == null) {
                // With no registered level for the owner's dimension, a new id is not recorded at
                // all.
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
                // The relabel keeps the existing bodies and kind even if the spec differs; it
                // sends no event and leaves the version unchanged, and the indexes need no update
                // because the bodies are the same.
                byId.put(id, existing.withDeclaredKey(key, nativeHandle));
            }
        }
        // Sent after the lock is released, so listeners may query this view without running under
        // the lock taken here.
        if (level != null && !added.isEmpty()) {
            dispatch(level, ConstraintTopologyCause.BACKEND_ADDED, added, List.of());
        }
    }

    /**
     * Handles that cannot be mapped to an id are skipped; duplicates are collapsed later in
     * removeByIds.
     */
    public void removeObservedHandles(Collection<? extends ConstraintHandle> handles, ConstraintTopologyCause cause) {
        if (handles == null || handles.isEmpty()) {
            return;
        }
        ArrayList<ConstraintTopologyId> ids = new ArrayList<>(handles.size());
        for (ConstraintHandle handle : handles) {
            PhysicsConstraintHandle nativeHandle = nativeHandle(handle);
            ConstraintTopologyId id = nativeHandle == null ? null : idOf(nativeHandle);
            if (id != null) {
                ids.add(id);
            }
        }
        removeByIds(ids, cause);
    }

    /**
     * Finds, under the lock, the entries in one dimension whose backend handle reports itself
     * invalid, then removes them as a single HANDLE_PRUNE batch.
     */
    public void pruneInvalidHandles(ResourceKey<Level> dimension) {
        Objects.requireNonNull(dimension, "dimension");
        ArrayList<ConstraintTopologyId> stale = new ArrayList<>();
        synchronized (this) {
            Set<ConstraintTopologyId> ids = byDimension.get(dimension);
            if (ids == null || ids.isEmpty()) {
                return;
            }
            for (ConstraintTopologyId id : ids) {
                Entry entry = byId.get(id);
                if (entry != null && entry.handle != null && !entry.handle.isValid()) {
                    stale.add(id);
                }
            }
        }
        removeByIds(stale, ConstraintTopologyCause.HANDLE_PRUNE);
    }

    /**
     * A null sub-level stands for the ground body of the level's dimension. The kind comes from
     * the pending spec when one is set, otherwise from the backend configuration. A new id is
     * added. If the id is known but its bodies or kind differ, the old edge is replaced, and one
     * event carries both the removed and the added edge. Otherwise only the metadata is merged,
     * silently.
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
        PendingDeclaration declaration = expectedDeclaration.get();
        ConstraintTopologySource source = declaration == null
                ? ConstraintTopologySource.BACKEND_OBSERVED
                : ConstraintTopologySource.SYNAXIS_DECLARED;
        ConstraintKey declaredKey = declaration == null ? null : declaration.key();
        // SableBodyIds.of is called outside the lock, before any state is read.
        BodyId bodyA = sublevelA == null ? BodyId.ground(level.dimension()) : SableBodyIds.of(level, sublevelA);
        BodyId bodyB = sublevelB == null ? BodyId.ground(level.dimension()) : SableBodyIds.of(level, sublevelB);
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
                byId.put(id, existing.mergeMetadata(next));
            }
        }
        if (!added.isEmpty() || !removed.isEmpty()) {
            dispatch(level, ConstraintTopologyCause.BACKEND_ADDED, added, removed);
        }
    }

    /**
     * A handle that yields no id is ignored, just as onConstraintAdded ignores it.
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

    @Override
    public synchronized long version(ResourceKey<Level> dimension) {
        return versions.getOrDefault(dimension, 0L);
    }

    /**
     * Removes each distinct non-null id once, keeping first-seen order, and bumps its dimension's
     * version for every entry actually removed. Removed edges are grouped by dimension into one
     * event each, so removing three edges from one dimension raises its version by 3 and sends a
     * single event listing all three. Ids not present are skipped.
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
                versions.merge(entry.dimension(), 1L, Long::sum);
                removedByDimension.computeIfAbsent(entry.dimension(), ignored -> new ArrayList<>()).add(entry.edge());
            }
        }
        // Dispatch happens outside the lock; a dimension with no registered level loses its event,
        // but its entries are removed all the same.
        for (var entry : removedByDimension.entrySet()) {
            ServerLevel level = levelFor(entry.getKey());
            if (level != null) {
                dispatch(level, cause, List.of(), List.copyOf(entry.getValue()));
            }
        }
    }

    /**
     * Synchronized because registerLevel may write the map from another thread.
     */
    private synchronized ServerLevel levelFor(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /**
     * Callers call this only when the id is absent, or after removeEntry, so stale index links are
     * never left behind. An entry is filed under the dimension of bodyA.
     */
    private synchronized void addEntry(Entry entry) {
        byId.put(entry.id, entry);
        addToIndex(byBody, entry.bodyA, entry.id);
        addToIndex(byBody, entry.bodyB, entry.id);
        addToIndex(byDimension, entry.dimension(), entry.id);
        versions.merge(entry.dimension(), 1L, Long::sum);
    }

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
     * Ids whose entry has gone are skipped, and the result is immutable.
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
     * Nothing is sent when both lists are empty. The version is read here after the lock was
     * released, so it is the dimension's current count at dispatch time.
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
     * Bodies of removed edges come first, then those of added edges, without repeats: replacing
     * A–B with A–C yields [A, B, C].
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
     * Only SableConstraintHandle is unwrapped; any other handle type, or null, gives null.
     */
    private static PhysicsConstraintHandle nativeHandle(ConstraintHandle handle) {
        return handle instanceof SableConstraintHandle sableHandle ? sableHandle.delegate() : null;
    }

    /**
     * Ids take the form sceneId:nativeHandle under the sable backend; a handle without the
     * accessor mixin gives null, and every caller then ignores it.
     */
    private static ConstraintTopologyId idOf(PhysicsConstraintHandle handle) {
        if (handle instanceof RapierConstraintHandleAccessor accessor) {
            return new ConstraintTopologyId(BACKEND_ID, accessor.synaxis$getSceneId() + ":" + accessor.synaxis$getNativeHandle());
        }
        return null;
    }

    /**
     * An unsupported spec throws. This happens before the map is changed in onConstraintAdded, or
     * inside the synchronized block in bindSynaxisHandle, where the lock is released as the
     * exception propagates.
     */
    private static ConstraintKind kindOf(ConstraintSpec spec) {
        if (spec instanceof FixedConstraintSpec) {
            return ConstraintKind.FIXED;
        }
        if (spec instanceof FreeConstraintSpec) {
            return ConstraintKind.FREE;
        }
        if (spec instanceof GenericConstraintSpec) {
            return ConstraintKind.GENERIC;
        }
        if (spec instanceof RotaryConstraintSpec) {
            return ConstraintKind.ROTARY;
        }
        throw new IllegalArgumentException("Unsupported constraint spec: " + spec.getClass().getName());
    }

    /**
     * An unknown configuration is treated as GENERIC and logs a warning each time it is seen,
     * rather than failing the backend hook.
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
        Synaxis.LOGGER.warn(
                "Unknown backend constraint configuration {}, treating it as GENERIC in topology view",
                configuration.getClass().getName()
        );
        return ConstraintKind.GENERIC;
    }

    /**
     * Uses LinkedHashSet so that queries return edges in insertion order.
     */
    private static <K> void addToIndex(Map<K, Set<ConstraintTopologyId>> index, K value, ConstraintTopologyId id) {
        index.computeIfAbsent(value, ignored -> new LinkedHashSet<>()).add(id);
    }

    /**
     * Removing the last id drops the key, so the indexes never hold empty sets.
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

    /**
     * Key and spec of the add expected on the current thread.
     */
    private record PendingDeclaration(ConstraintKey key, ConstraintSpec spec) {
    }

    /**
     * The edge lists are fixed copies, but topology is this live publisher, so listeners querying
     * it see the current state rather than the state at the time of the event.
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
     * Immutable; every change builds a new Entry and replaces it in byId. Every field except
     * declaredKey is required to be non-null.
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
         * Compares only bodies and kind; differences in source, key or handle do not count as a
         * topology change.
         */
        private boolean sameTopology(Entry other) {
            return bodyA.equals(other.bodyA)
                    && bodyB.equals(other.bodyB)
                    && kind == other.kind;
        }

        /**
         * Declared wins if either side is declared, an existing key is kept over the new one, and
         * the handle always comes from other. For example, observed with no key merged with
         * declared key K gives declared K.
         */
        private Entry mergeMetadata(Entry other) {
            ConstraintTopologySource mergedSource = source == ConstraintTopologySource.SYNAXIS_DECLARED
                    || other.source == ConstraintTopologySource.SYNAXIS_DECLARED
                    ? ConstraintTopologySource.SYNAXIS_DECLARED
                    : ConstraintTopologySource.BACKEND_OBSERVED;
            ConstraintKey mergedKey = declaredKey != null ? declaredKey : other.declaredKey;
            return new Entry(id, bodyA, bodyB, kind, mergedSource, mergedKey, other.handle);
        }

        /**
         * Always marks the entry Synaxis-declared, whatever its earlier source.
         */
        private Entry withDeclaredKey(ConstraintKey key, PhysicsConstraintHandle handle) {
            return new Entry(id, bodyA, bodyB, kind, ConstraintTopologySource.SYNAXIS_DECLARED, key, handle);
        }
    }
}
