/*
 * Keeps Synaxis constraints between physics bodies in step with Sable's physics pipeline, using a
 * ConstraintRuntime mirror to hold each constraint's spec, status and live handle. For each
 * dimension, saved records are loaded into the mirror once per level instance, and active ones
 * turn back into pending. Pending keys wait in a deduplicated queue that drainPending works
 * through under a budget, building joints once both bodies are loaded. Body events, handle
 * refreshes and replace or remove calls update the mirror, destroy stale Sable handles, notify the
 * topology publisher and write the dimension's records back to saved data.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintHandle;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintMirrorRecord;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintMirrorSavedData;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.RotaryConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.fixed.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.free.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.generic.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.rotary.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SableConstraintAccess implements ConstraintAccess {
    private final SableBodyLookup lookup;
    private final ConstraintRuntime mirror;
    private final SableConstraintTopologyPublisher topology;
    /**
     * Last server level seen per dimension, which lets persist(dimension) find the level whose
     * saved data it writes.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    /**
     * Level last passed to onLevelReady per dimension; a different instance there resets the
     * dimension's mirror state.
     */
    private final Map<ResourceKey<Level>, ServerLevel> readyLevels = new ConcurrentHashMap<>();
    /**
     * Level whose saved data has been loaded into the mirror; it is compared by identity, so a new
     * level instance hydrates again.
     */
    private final Map<ResourceKey<Level>, ServerLevel> hydratedLevels = new ConcurrentHashMap<>();
    /**
     * FIFO of keys waiting for creation, grouped by the owner's dimension.
     */
    private final Map<ResourceKey<Level>, Queue<ConstraintKey>> pendingQueues = new ConcurrentHashMap<>();
    /**
     * Membership set beside each queue, so a key that is already marked is not queued again.
     */
    private final Map<ResourceKey<Level>, Set<ConstraintKey>> queuedPending = new ConcurrentHashMap<>();

    public SableConstraintAccess(SableBodyLookup lookup, ConstraintRuntime mirror,
            SableConstraintTopologyPublisher topology) {
        this.lookup = lookup;
        this.mirror = mirror;
        this.topology = topology;
    }

    /**
     * Called on entry by the level-taking event methods, so repeating it only overwrites this
     * map's entry for the dimension.
     */
    public void registerLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
        topology.registerLevel(level);
    }

    public void onLevelReady(ServerLevel level) {
        registerLevel(level);
        var dimension = level.dimension();
        var previous = readyLevels.put(dimension, level);
        // Identity check: the same level announced again keeps its state. A new instance drops
        // hydration, the pending queue and every mirror record of the dimension, destroying their
        // Sable handles, before loading from saved data again.
        if (previous != level) {
            hydratedLevels.remove(dimension);
            resetPending(dimension);
            destroyAll(mirror.replaceAllDimension(dimension, List.of()));
        }
        ensureHydrated(level);
    }

    /**
     * Loads this dimension's saved records into the mirror once per level instance. If saved data
     * is not ready yet, nothing changes and hydratedLevels stays unset, so a later call retries.
     */
    public void ensureHydrated(ServerLevel level) {
        registerLevel(level);
        var dimension = level.dimension();
        var hydrated = hydratedLevels.get(dimension);
        if (hydrated == level) {
            return;
        }
        var savedData = ConstraintMirrorSavedData.getIfReady(level);
        if (savedData.isEmpty()) {
            return;
        }
        // The queue is cleared before the mirror is replaced, so no key from the old contents
        // stays queued; handles returned for the replaced records are destroyed.
        resetPending(dimension);
        destroyAll(mirror.replaceAllDimension(dimension, loadMirror(savedData.get(), level)));
        // Every pending record is queued for creation, including ones that loadMirror turned from
        // active into pending.
        for (ConstraintKey key : mirror.keys(dimension)) {
            if (mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
                enqueue(key);
            }
        }
        // This is set only after a successful load, so an early return above leaves hydration to
        // be retried.
        hydratedLevels.put(dimension, level);
    }

    /**
     * A newly added body may let waiting constraints that use it be built. Only its pending keys
     * are queued here; the joints are created in drainPending.
     */
    public void onBodyAdded(ServerLevel level, BodyId bodyId) {
        registerLevel(level);
        ensureHydrated(level);
        for (ConstraintKey key : mirror.keysOf(bodyId)) {
            if (mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
                enqueue(key);
            }
        }
    }

    /**
     * Handles a body leaving the level. What happens to its constraints depends on the removal
     * reason, and saved data is written only when a record changed.
     */
    public void onBodyRemoved(ServerLevel level, BodyId bodyId, SubLevelRemovalReason reason) {
        registerLevel(level);
        ensureHydrated(level);
        List<ConstraintKey> keys = mirror.keysOf(bodyId);
        if (keys.isEmpty()) {
            return;
        }
        ArrayList<ConstraintHandle> removedHandles = new ArrayList<>();
        boolean changed = false;
        if (reason == SubLevelRemovalReason.UNLOADED) {
            // Unloaded bodies keep their constraints as pending so they are rebuilt on reload.
            for (ConstraintKey key : keys) {
                if (!mirror.contains(key)) {
                    continue;
                }
                ConstraintStatus previousStatus = mirror.status(key).orElse(ConstraintStatus.REMOVED);
                // updateState returns the handle it dropped, if any, so the handle can be
                // destroyed once topology has been told.
                Optional<ConstraintHandle> removed = mirror.updateState(key, ConstraintStatus.PENDING, null);
                removed.ifPresent(removedHandles::add);
                enqueue(key);
                // Counts as a change only if the status moved to pending or a live handle was
                // dropped.
                if (previousStatus != ConstraintStatus.PENDING || removed.isPresent()) {
                    changed = true;
                }
            }
            topology.removeObservedHandles(removedHandles, ConstraintTopologyCause.BODY_UNLOADED);
            destroyAll(removedHandles);
        } else if (reason == SubLevelRemovalReason.REMOVED) {
            for (ConstraintKey key : keys) {
                if (!mirror.contains(key)) {
                    continue;
                }
                detach(key).ifPresent(removedHandles::add);
                changed = true;
            }
            topology.removeObservedHandles(removedHandles, ConstraintTopologyCause.BODY_REMOVED);
            destroyAll(removedHandles);
        }
        if (changed) {
            persist(level);
        }
    }

    /**
     * Rechecks every constraint of a dimension through mirror.refresh. For each key it reports as
     * changed, the earlier active handle is reported to topology, and a key that is now pending
     * goes back on the queue.
     */
    public void pruneInvalidHandles(ResourceKey<Level> dimension) {
        ArrayList<ConstraintHandle> removedHandles = new ArrayList<>();
        boolean changed = false;
        for (ConstraintKey key : mirror.keys(dimension)) {
            // Read before the refresh, so the old handle is still known if the refresh changes the
            // record.
            Optional<ConstraintHandle> handle = mirror.activeHandle(key, false);
            if (mirror.refresh(key)) {
                handle.ifPresent(removedHandles::add);
                if (mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
                    enqueue(key);
                }
                changed = true;
            }
        }
        if (changed) {
            topology.removeObservedHandles(removedHandles, ConstraintTopologyCause.HANDLE_PRUNE);
            persist(dimension);
        }
    }

    /**
     * Tries to create queued pending constraints for one level, spending at most budget polls.
     * Every poll counts, even a stale or non-pending key that is skipped. A key that is still
     * pending is re-queued at the tail, so with budget 10 and one waiting key whose body is
     * unloaded, that key is polled and re-queued ten times in one call.
     */
    public void drainPending(ServerLevel level, int budget) {
        registerLevel(level);
        ensureHydrated(level);
        var dimension = level.dimension();
        var queue = pendingQueues.get(dimension);
        var queued = queuedPending.get(dimension);
        // No queue exists until something has been enqueued for this dimension.
        if (queue == null || queued == null) {
            return;
        }
        boolean changed = false;
        int attempts = 0;
        while (attempts < budget) {
            ConstraintKey key = queue.poll();
            if (key == null) {
                break;
            }
            // The marker is cleared first so that enqueue below can add the key again.
            queued.remove(key);
            attempts++;
            // Skips keys removed or settled since they were queued, which ends their stale queue
            // entries.
            if (!mirror.contains(key) || mirror.status(key).orElse(ConstraintStatus.REMOVED) != ConstraintStatus.PENDING) {
                continue;
            }
            Optional<ConstraintSpec> spec = mirror.spec(key);
            if (spec.isEmpty()) {
                continue;
            }
            CreateResult result = tryCreate(level, key, spec.get());
            if (result.status() == ConstraintStatus.ACTIVE) {
                ConstraintHandle handle = result.handle().orElseThrow();
                mirror.updateState(key, ConstraintStatus.ACTIVE, handle);
                topology.bindSynaxisHandle(key, spec.get(), handle);
                changed = true;
            } else if (result.status() == ConstraintStatus.PENDING) {
                enqueue(key);
            } else {
                // Any other result is final: the record is marked BROKEN and not re-queued.
                mirror.updateState(key, ConstraintStatus.BROKEN, null);
                changed = true;
            }
        }
        if (changed) {
            persist(level);
        }
    }

    @Override
    public Optional<ConstraintHandle> replace(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
        // The owner's dimension and both bodies' dimensions must equal the level's; otherwise
        // nothing is stored and the old record stays.
        if (!hasMatchingDimensions(level, key, spec)) {
            Synaxis.LOGGER.warn("Ignoring constraint {} with mismatched dimensions: owner={}, bodyA={}, bodyB={}, level={}",
                    key,
                    key.owner().dimension().location(),
                    spec.bodyA().dimension().location(),
                    spec.bodyB().dimension().location(),
                    level.dimension().location());
            return Optional.empty();
        }
        registerLevel(level);
        ensureHydrated(level);
        destroy(detach(key));
        CreateResult result = tryCreate(level, key, spec);
        if (result.status() == ConstraintStatus.ACTIVE) {
            ConstraintHandle handle = result.handle().orElseThrow();
            mirror.put(key, spec, ConstraintStatus.ACTIVE, handle);
            topology.bindSynaxisHandle(key, spec, handle);
            persist(level);
            return Optional.of(handle);
        }
        if (result.status() == ConstraintStatus.PENDING) {
            mirror.put(key, spec, ConstraintStatus.PENDING, null);
            enqueue(key);
            persist(level);
            return Optional.empty();
        }
        mirror.put(key, spec, ConstraintStatus.BROKEN, null);
        persist(level);
        return Optional.empty();
    }

    @Override
    public void remove(ConstraintKey key) {
        removeInternal(key, true);
    }

    @Override
    public void removeOwnedBy(WorldBlockPos owner) {
        List<ConstraintKey> keys = mirror.keysOwnedBy(owner);
        if (keys.isEmpty()) {
            return;
        }
        for (ConstraintKey key : keys) {
            removeInternal(key, false);
        }
        persist(owner.dimension());
    }

    @Override
    public Optional<ConstraintHandle> get(ConstraintKey key, boolean refresh) {
        // Refreshing first lets a stale handle be dropped and the key re-queued before the lookup
        // below.
        if (refresh) {
            refreshKeys(List.of(key));
        }
        return mirror.activeHandle(key, false);
    }

    @Override
    public Optional<ConstraintSpec> spec(ConstraintKey key) {
        return mirror.spec(key);
    }

    /**
     * existed is read before detach deletes the record, and it decides whether anything needs
     * saving.
     */
    private boolean removeInternal(ConstraintKey key, boolean persistAfter) {
        boolean existed = mirror.contains(key);
        destroy(detach(key));
        if (existed && persistAfter) {
            persist(key.owner().dimension());
        }
        return existed;
    }

    /**
     * Drops the record and its queue marker and returns its handle. The key may still sit in the
     * queue, and drainPending skips it because the record is gone.
     */
    private Optional<ConstraintHandle> detach(ConstraintKey key) {
        removePendingMarker(key);
        return mirror.removeRecord(key);
    }

    /**
     * Ground has no sub-level, so it resolves to empty and tryCreate passes null for that side.
     */
    private Optional<ServerSubLevel> resolve(ServerLevel level, BodyId bodyId) {
        if (bodyId.isGround()) {
            return Optional.empty();
        }
        return lookup.serverSubLevel(level, bodyId);
    }

    /**
     * Maps one creation attempt to a status. It is pending while the level's container or a
     * non-ground body is missing; broken for an unsupported spec type, an invalid handle or an
     * exception; and active with the handle otherwise.
     */
    private CreateResult tryCreate(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return CreateResult.pending();
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        ServerSubLevel bodyA = resolve(level, spec.bodyA()).orElse(null);
        ServerSubLevel bodyB = resolve(level, spec.bodyB()).orElse(null);
        // A missing non-ground body is not loaded yet, so the constraint waits.
        if ((bodyA == null && !spec.bodyA().isGround()) || (bodyB == null && !spec.bodyB().isGround())) {
            return CreateResult.pending();
        }
        try {
            Optional<ConstraintHandle> created = topology.withExpectedSynaxisAdd(key, spec,
                    () -> create(pipeline, bodyA, bodyB, spec));
            if (created.isEmpty()) {
                return CreateResult.broken();
            }
            ConstraintHandle handle = created.get();
            // A handle that is already invalid is withdrawn from topology before the attempt
            // counts as broken.
            if (!handle.isValid()) {
                topology.removeObservedHandles(List.of(handle), ConstraintTopologyCause.HANDLE_PRUNE);
                return CreateResult.broken();
            }
            return CreateResult.active(handle);
        } catch (RuntimeException e) {
            Synaxis.LOGGER.warn("Failed creating constraint {}", key, e);
            return CreateResult.broken();
        }
    }

    /**
     * Builds the Sable configuration that matches the spec's type. Generic and rotary joints get
     * motorized handle wrappers, while fixed and free joints get the plain handle. Any other spec
     * type yields empty, which tryCreate treats as broken.
     */
    private Optional<ConstraintHandle> create(PhysicsPipeline pipeline, ServerSubLevel bodyA, ServerSubLevel bodyB,
            ConstraintSpec spec) {
        if (spec instanceof FixedConstraintSpec fixed) {
            return Optional.<ConstraintHandle>of(
                    new SableConstraintHandle(
                            pipeline.addConstraint(bodyA, bodyB,
                                    new FixedConstraintConfiguration(fixed.anchorA(), fixed.anchorB(), fixed.orientation()))));
        }
        if (spec instanceof FreeConstraintSpec free) {
            return Optional.<ConstraintHandle>of(
                    new SableConstraintHandle(
                            pipeline.addConstraint(bodyA, bodyB,
                                    new FreeConstraintConfiguration(free.anchorA(), free.anchorB(), free.orientation()))));
        }
        if (spec instanceof GenericConstraintSpec generic) {
            return Optional.<ConstraintHandle>of(
                    new SableMotorizedGenericConstraintHandle(
                            pipeline.addConstraint(bodyA, bodyB,
                                    new GenericConstraintConfiguration(
                                            generic.anchorA(), generic.anchorB(), generic.frameA(), generic.frameB(), mapAxes(generic.lockedAxes())))));
        }
        if (spec instanceof RotaryConstraintSpec rotary) {
            return Optional.<ConstraintHandle>of(
                    new SableMotorizedRotaryConstraintHandle(
                            pipeline.addConstraint(bodyA, bodyB,
                                    new RotaryConstraintConfiguration(
                                            rotary.anchorA(), rotary.anchorB(), rotary.normalA(), rotary.normalB()))));
        }
        return Optional.empty();
    }

    /**
     * Converts Synaxis axes to Sable joint axes one by one; null or empty input means no locked
     * axes. The returned set is unmodifiable.
     */
    private static Set<ConstraintJointAxis> mapAxes(Set<ConstraintAxis> axes) {
        if (axes == null || axes.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ConstraintJointAxis> mapped = new LinkedHashSet<>();
        for (ConstraintAxis axis : axes) {
            mapped.add(SableMotorizedGenericConstraintHandle.mapAxis(axis));
        }
        return Set.copyOf(mapped);
    }

    /**
     * Does nothing for a dimension whose level has not been registered yet.
     */
    private void persist(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        if (level != null) {
            persist(level);
        }
    }

    /**
     * Hydrates first, so the records written come from a mirror already loaded from this saved
     * data. If saved data is not ready, nothing is written.
     */
    private void persist(ServerLevel level) {
        ensureHydrated(level);
        ConstraintMirrorSavedData.getIfReady(level)
                .ifPresent(savedData -> savedData.replaceAll(mirror.records(level.dimension())));
    }

    /**
     * Builds the mirror contents from saved data and drops records whose dimensions do not all
     * match the level.
     */
    private List<ConstraintMirrorRecord> loadMirror(ConstraintMirrorSavedData savedData, ServerLevel level) {
        List<ConstraintMirrorRecord> saved = savedData.records();
        ArrayList<ConstraintMirrorRecord> records = new ArrayList<>(saved.size());
        for (ConstraintMirrorRecord record : saved) {
            if (!hasMatchingDimensions(level, record.key(), record.spec())) {
                Synaxis.LOGGER.warn("Ignoring persisted constraint {} with mismatched dimensions while loading {}",
                        record.key(), level.dimension().location());
                continue;
            }
            // Saved active constraints have no live handle yet and must be recreated.
            ConstraintStatus status = record.status() == ConstraintStatus.ACTIVE ? ConstraintStatus.PENDING : record.status();
            records.add(new ConstraintMirrorRecord(record.key(), record.spec(), status));
        }
        return List.copyOf(records);
    }

    /**
     * Queues by the owner's dimension, not the bodies'. The set's add returns false for a key that
     * is already marked, so the key is not added to the queue a second time.
     */
    private void enqueue(ConstraintKey key) {
        ResourceKey<Level> dimension = key.owner().dimension();
        Set<ConstraintKey> queued = queuedPending.computeIfAbsent(dimension, ignored -> ConcurrentHashMap.newKeySet());
        if (queued.add(key)) {
            pendingQueues.computeIfAbsent(dimension, ignored -> new ConcurrentLinkedQueue<>()).add(key);
        }
    }

    private void removePendingMarker(ConstraintKey key) {
        Set<ConstraintKey> queued = queuedPending.get(key.owner().dimension());
        if (queued != null) {
            queued.remove(key);
        }
    }

    /**
     * Both structures are dropped together so the marker set and the queue cannot disagree.
     */
    private void resetPending(ResourceKey<Level> dimension) {
        pendingQueues.remove(dimension);
        queuedPending.remove(dimension);
    }

    private void destroyAll(Collection<ConstraintHandle> handles) {
        handles.forEach(this::destroy);
    }

    private void destroy(Optional<ConstraintHandle> handle) {
        handle.ifPresent(this::destroy);
    }

    /**
     * Only Sable-backed handles are removed from the pipeline; handles of other types are left as
     * they are.
     */
    private void destroy(ConstraintHandle handle) {
        if (handle instanceof SableConstraintHandle sableHandle) {
            sableHandle.removeInternal();
        }
    }

    /**
     * Refreshes the given keys once each and writes saved data only for dimensions that had a
     * changed key. A null or empty collection does nothing.
     */
    void refreshKeys(Collection<ConstraintKey> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        LinkedHashSet<ResourceKey<Level>> changedDimensions = new LinkedHashSet<>();
        ArrayList<ConstraintHandle> removedHandles = new ArrayList<>();
        boolean changed = false;
        // Copying into a LinkedHashSet drops duplicate keys, so each key is refreshed once in
        // first-seen order.
        for (ConstraintKey key : new LinkedHashSet<>(keys)) {
            Optional<ConstraintHandle> handle = mirror.activeHandle(key, false);
            if (!mirror.refresh(key)) {
                continue;
            }
            handle.ifPresent(removedHandles::add);
            if (mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
                enqueue(key);
            }
            changedDimensions.add(key.owner().dimension());
            changed = true;
        }
        if (!changed) {
            return;
        }
        topology.removeObservedHandles(removedHandles, ConstraintTopologyCause.HANDLE_REFRESH);
        changedDimensions.forEach(this::persist);
    }

    /**
     * A constraint is accepted only when the owner and both bodies are in the level's dimension.
     */
    private static boolean hasMatchingDimensions(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
        ResourceKey<Level> dimension = level.dimension();
        return key.owner().dimension().equals(dimension)
                && spec.bodyA().dimension().equals(dimension)
                && spec.bodyB().dimension().equals(dimension);
    }

    /**
     * Outcome of one creation attempt; the handle is present only when the status is ACTIVE.
     */
    private record CreateResult(ConstraintStatus status, Optional<ConstraintHandle> handle) {
        private static CreateResult active(ConstraintHandle handle) {
            return new CreateResult(ConstraintStatus.ACTIVE, Optional.of(handle));
        }

        private static CreateResult pending() {
            return new CreateResult(ConstraintStatus.PENDING, Optional.empty());
        }

        private static CreateResult broken() {
            return new CreateResult(ConstraintStatus.BROKEN, Optional.empty());
        }
    }
}
