/*
 * Keeps a saved mirror of physics constraints and turns each mirror record into a native Sable
 * joint once both of its bodies are loaded, queuing the rest as pending. For each dimension a
 * level is registered, then marked ready, then hydrated from saved data once that data exists.
 * Declarations that arrive before hydration are held as early declarations and merged over the
 * loaded records. Body-added events look up a cached pending index of clusters and direct keys and
 * enqueue keys that are still pending; drainPending later tries to create them within a budget.
 * After records change, the pending index is rebuilt or found stale by its record version, and the
 * dimension's records are written back to saved data. Motor commands are kept as desired commands
 * and replayed onto each newly created native handle.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintClusterOptions;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintKey;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntimeBinding;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintStatus;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintUpdateResult;
import com.brabefen.synaxis.foundation.physics.constraint.command.ClearDesiredConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.command.ConstraintCommand;
import com.brabefen.synaxis.foundation.physics.constraint.command.ContactConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericLimitConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.command.GenericMotorCommand;
import com.brabefen.synaxis.foundation.physics.constraint.command.LockGenericAxesCommand;
import com.brabefen.synaxis.foundation.physics.constraint.command.RemoveGenericLimitConfiguration;
import com.brabefen.synaxis.foundation.physics.constraint.command.RotaryMotorCommand;
import com.brabefen.synaxis.foundation.physics.constraint.command.UnlockGenericAxesCommand;
import com.brabefen.synaxis.foundation.physics.constraint.graph.BodyCluster;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintEdge;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintMirrorRecord;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintMirrorSavedData;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.owner.ConstraintOwner;
import com.brabefen.synaxis.foundation.physics.constraint.spec.ConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FixedConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.FreeConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.GenericConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.NoContactConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.spec.RotaryConstraintSpec;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyCause;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.ConstraintJointAxis;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FreeConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.GenericConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SableConstraintAccess implements ConstraintAccess {

    /**
     * Cluster-walk options used only when building the pending index; the three flags are passed
     * unchanged to the mirror's clusterOf.
     */
    private static final ConstraintClusterOptions PENDING_CLUSTER_OPTIONS = new ConstraintClusterOptions(true, false, true);

    private final SableBodyLookup lookup;
    /**
     * Holds each constraint's spec, configuration, status and live binding; persist writes this
     * state, per dimension, into saved data.
     */
    private final ConstraintRuntime mirror;
    /**
     * Told when native handles are bound or dropped, and wraps native creation in tryCreate so the
     * add it causes is expected.
     */
    private final SableConstraintTopologyPublisher topology;
    /**
     * While this guard is inactive, tryCreate leaves constraints pending; it is also handed to
     * every handle this class builds.
     */
    private final SablePhysicsSessionGuard sessionGuard;
    /**
     * Every level seen by any entry point, keyed by dimension. replace, setConfiguration and
     * persist-by-dimension look the level up here, so a dimension with no level yet makes replace
     * keep the constraint only as an early declaration.
     */
    private final Map<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    /**
     * Last level instance passed to onLevelReady per dimension; a different instance wipes that
     * dimension's runtime state before it is hydrated again.
     */
    private final Map<ResourceKey<Level>, ServerLevel> readyLevels = new ConcurrentHashMap<>();
    /**
     * A dimension counts as hydrated only while this maps to the very same level instance; every
     * check compares by identity, not equality.
     */
    private final Map<ResourceKey<Level>, ServerLevel> hydratedLevels = new ConcurrentHashMap<>();
    /**
     * FIFO of keys waiting for a creation attempt in drainPending; entries can outlive their
     * records, so drainPending re-checks each one.
     */
    private final Map<ResourceKey<Level>, Queue<ConstraintKey>> pendingQueues = new ConcurrentHashMap<>();
    /**
     * Dedup set beside each queue: a key is added to the queue only when it is newly added here,
     * so a key sits in the queue at most once while marked.
     */
    private final Map<ResourceKey<Level>, Set<ConstraintKey>> queuedPending = new ConcurrentHashMap<>();
    /**
     * Cached pending index per dimension, stamped with the mirror record version it was built
     * from.
     */
    private final Map<ResourceKey<Level>, PendingClusterIndex> pendingClusterIndexes = new ConcurrentHashMap<>();
    /**
     * Records declared before their dimension was hydrated. ensureHydrated merges them over the
     * saved records, so on a key clash the early one wins, and then drops them.
     */
    private final Map<ResourceKey<Level>, Map<ConstraintKey, ConstraintMirrorRecord>> earlyDeclarations = new ConcurrentHashMap<>();
    /**
     * Motor commands per key, kept only in memory. They outlive replace and are replayed onto each
     * new native handle, but they are not written to saved data.
     */
    private final Map<ConstraintKey, DesiredConstraintCommands> desiredCommands = new ConcurrentHashMap<>();

    public SableConstraintAccess(SableBodyLookup lookup,
                                 ConstraintRuntime mirror,
                                 SableConstraintTopologyPublisher topology,
                                 SablePhysicsSessionGuard sessionGuard) {
        this.lookup = lookup;
        this.mirror = mirror;
        this.topology = topology;
        this.sessionGuard = sessionGuard;
    }

    /**
     * Safe to call repeatedly: it overwrites the map entry and forwards the level to topology each
     * time; most public entry points begin with it.
     */
    public void registerLevel(ServerLevel level) {
        this.levels.put(level.dimension(), level);
        this.topology.registerLevel(level);
    }

    /**
     * Marks a level as ready and hydrates it, resetting the dimension first if this is a new level
     * instance.
     */
    public void onLevelReady(ServerLevel level) {
        registerLevel(level);
        ResourceKey<Level> dimension = level.dimension();
        ServerLevel previous = this.readyLevels.put(dimension, level);
        // Identity check, so repeated calls with the same instance skip the reset. A new instance
        // drops the hydrated mark so saved data is reloaded, clears queue and index, drops desired
        // commands, empties the mirror for the dimension and destroys the native bindings it hands
        // back.
        if (previous != level) {
            this.hydratedLevels.remove(dimension);
            resetPending(dimension);
            clearDesiredCommands(dimension);
            this.destroyAll(this.mirror.replaceAllDimension(dimension, List.of()));
        }
        ensureHydrated(level);
    }

    /**
     * Loads saved records for a level once per level instance. The identity check makes later
     * calls a cheap return, which is why nearly every entry point calls it first.
     */
    public void ensureHydrated(ServerLevel level) {
        registerLevel(level);
        ResourceKey<Level> dimension = level.dimension();
        ServerLevel hydrated = this.hydratedLevels.get(dimension);
        if (hydrated == level) {
            return;
        }
        // When saved data is not ready yet, nothing is marked hydrated. The next call tries again,
        // and meanwhile replace keeps storing declarations as early ones.
        Optional<ConstraintMirrorSavedData> savedData = ConstraintMirrorSavedData.getIfReady(level);
        if (savedData.isEmpty()) {
            return;
        }
        // Order matters: the old queue and index are cleared first, the mirror is replaced by
        // saved records merged with early declarations, displaced bindings are destroyed, and the
        // index is rebuilt before the level is marked hydrated.
        resetPending(dimension);
        this.destroyAll(this.mirror.replaceAllDimension(dimension, mergeEarlyDeclarations(dimension, loadMirror(savedData.get(), level))));
        rebuildPendingIndex(dimension);
        this.hydratedLevels.put(dimension, level);
        // Early declarations are dropped only after a successful load; if saved data was missing
        // they stay to be merged on a later attempt.
        this.earlyDeclarations.remove(dimension);
        // Bodies that were loaded before hydration had no index to activate against, so every
        // current sublevel is run through activation now.
        activateLoadedPending(level);
    }

    /**
     * Only enqueues pending keys that touch this body; native creation happens later in
     * drainPending.
     */
    public void onBodyAdded(ServerLevel level, BodyId bodyId) {
        registerLevel(level);
        ensureHydrated(level);
        activatePendingForBody(level.dimension(), bodyId);
    }

    /**
     * UNLOADED keeps the records but demotes them to PENDING so they rebuild when the body
     * returns. REMOVED deletes the records and their desired commands. Any other reason leaves
     * everything unchanged.
     */
    public void onBodyRemoved(ServerLevel level, BodyId bodyId, SubLevelRemovalReason reason) {
        registerLevel(level);
        ensureHydrated(level);
        List<ConstraintKey> keys = this.mirror.keysOf(bodyId);
        if (keys.isEmpty()) {
            return;
        }
        ArrayList<ConstraintRuntimeBinding> removedBindings = new ArrayList<>();
        boolean changed = false;
        if (reason == SubLevelRemovalReason.UNLOADED) {
            for (ConstraintKey key : keys) {
                if (!this.mirror.contains(key)) {
                    continue;
                }
                // A missing status reads as REMOVED, so ACTIVE and BROKEN records both count as
                // changed; a BROKEN record demoted here becomes eligible for creation again.
                ConstraintStatus previousStatus = this.mirror.status(key).orElse(ConstraintStatus.REMOVED);
                // Setting PENDING with a null handle hands back the binding that was displaced, if
                // any, so it can be reported and destroyed.
                Optional<ConstraintRuntimeBinding> removed = this.mirror.updateState(key, ConstraintStatus.PENDING, null);
                removed.ifPresent(removedBindings::add);
                if (previousStatus != ConstraintStatus.PENDING || removed.isPresent()) {
                    changed = true;
                }
            }
            // Topology is told which native handles went away before those handles are destroyed.
            this.topology.removeObservedHandles(nativeHandles(removedBindings), ConstraintTopologyCause.BODY_UNLOADED);
            destroyAll(removedBindings);
        } else if (reason == SubLevelRemovalReason.REMOVED) {
            for (ConstraintKey key : keys) {
                if (!this.mirror.contains(key)) {
                    continue;
                }
                // detach clears the queue marker and deletes the record, returning any live
                // binding it held.
                detach(key).ifPresent(removedBindings::add);
                this.desiredCommands.remove(key);
                changed = true;
            }
            this.topology.removeObservedHandles(nativeHandles(removedBindings), ConstraintTopologyCause.BODY_REMOVED);
            destroyAll(removedBindings);
        }
        // The index is rebuilt and saved data written only when some record actually changed.
        if (changed) {
            rebuildPendingIndex(level.dimension());
            persist(level);
        }
    }

    /**
     * Asks the mirror to refresh every key in the dimension; keys whose refresh reports a change
     * have their earlier binding reported to topology under HANDLE_PRUNE.
     */
    public void pruneInvalidHandles(ResourceKey<Level> dimension) {
        ArrayList<ConstraintRuntimeBinding> removedBindings = new ArrayList<>();
        boolean changed = false;
        for (ConstraintKey key : this.mirror.keys(dimension)) {
            // The binding is captured before refresh, because a refresh that reports a change may
            // clear it from the record.
            Optional<ConstraintRuntimeBinding> binding = this.mirror.activeBinding(key, false);
            if (this.mirror.refresh(key)) {
                binding.ifPresent(removedBindings::add);
                changed = true;
            }
        }
        if (changed) {
            this.topology.removeObservedHandles(nativeHandles(removedBindings), ConstraintTopologyCause.HANDLE_PRUNE);
            rebuildPendingIndex(dimension);
            persist(dimension);
        }
    }

    /**
     * Tries native creation for up to budget queued keys. The budget counts every polled key,
     * including skipped ones: with budget 3 and queue [a (no longer pending), b, c, d], it polls
     * a, b and c and leaves d queued. A budget of zero or less does nothing.
     */
    public void drainPending(ServerLevel level, int budget) {
        registerLevel(level);
        ensureHydrated(level);
        ResourceKey<Level> dimension = level.dimension();
        Queue<ConstraintKey> queue = this.pendingQueues.get(dimension);
        Set<ConstraintKey> queued = this.queuedPending.get(dimension);
        // No queue exists until some key has been enqueued for this dimension.
        if (queue == null || queued == null) {
            return;
        }

        boolean changed = false;
        for (int attempts = 0; attempts < budget; attempts++) {
            ConstraintKey key = queue.poll();
            if (key == null) {
                break;
            }
            // The marker is cleared as the key leaves the queue. A key that is still pending after
            // this attempt is not re-queued here; it waits for the next activation of one of its
            // bodies.
            queued.remove(key);
            // The key may have been removed, activated or broken since it was queued.
            if (!this.mirror.contains(key) || this.mirror.status(key).orElse(ConstraintStatus.REMOVED) != ConstraintStatus.PENDING) {
                continue;
            }
            Optional<ConstraintSpec> spec = this.mirror.spec(key);
            if (spec.isEmpty()) {
                continue;
            }
            CreateResult result = tryCreate(level, key, spec.get());
            // Activation order: store the handle as ACTIVE, bind it in topology, apply the stored
            // configuration, then replay desired commands on top.
            if (result.status() == ConstraintStatus.ACTIVE) {
                SableConstraintHandle handle = result.handle().orElseThrow();
                this.mirror.updateState(key, ConstraintStatus.ACTIVE, handle);
                this.topology.bindSynaxisHandle(key, spec.get(), handle.nativeHandle());
                applyConfiguration(handle, spec.get(), this.mirror.configuration(key).orElse(ConstraintConfiguration.EMPTY));
                applyDesiredCommands(key, spec.get(), handle);
                changed = true;
            } else if (result.status() != ConstraintStatus.PENDING) {
                this.mirror.updateState(key, ConstraintStatus.BROKEN, null);
                changed = true;
            }
        }
        if (changed) {
            rebuildPendingIndex(dimension);
            persist(level);
        }
    }

    @Override
    public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec) {
        // Same as the three-argument form with an empty configuration.
        return replace(key, spec, ConstraintConfiguration.EMPTY);
    }

    @Override
    public ConstraintUpdateResult replace(ConstraintKey key, ConstraintSpec spec, ConstraintConfiguration configuration) {
        // Returns APPLIED when the joint was built, QUEUED when it waits on hydration or bodies,
        // and INVALID_SPEC when creation failed or the input was null.
        if (key == null || spec == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        // The owner's dimension picks the level, and both endpoints must lie in that same
        // dimension.
        if (!hasMatchingDimensions(key, spec)) {
            Synaxis.LOGGER.warn("Ignoring constraint {} with mismatched dimensions: owner={}, bodyA={}, bodyB={}", key, key.owner().dimension().location(), spec.bodyA().dimension().location(), spec.bodyB().dimension().location());
            return ConstraintUpdateResult.INVALID_DIMENSION;
        }
        // A null configuration is treated as EMPTY, both for validation and for storage.
        ConstraintConfiguration safeConfiguration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
        ConstraintUpdateResult configurationValidation = validateConfiguration(spec, safeConfiguration);
        if (configurationValidation != ConstraintUpdateResult.APPLIED) {
            return configurationValidation;
        }

        ResourceKey<Level> dimension = key.owner().dimension();
        ServerLevel level = this.levels.get(dimension);
        // Hydration is attempted first so that an existing saved record for this key is loaded
        // before it is overwritten.
        if (level != null) {
            ensureHydrated(level);
        }
        boolean hydrated = level != null && this.hydratedLevels.get(dimension) == level;
        // Once input is valid, the old record and its native joint are always removed first, so
        // replacing an active constraint always builds a fresh joint. Desired commands are not
        // removed here and are replayed on the new handle.
        destroy(detach(key));
        // With no registered level, the constraint is stored as PENDING and remembered as an early
        // declaration, so the later merge keeps it over saved data; nothing is persisted.
        if (level == null) {
            this.mirror.put(key, spec, safeConfiguration, ConstraintStatus.PENDING, null);
            rememberEarlyDeclaration(key, spec, safeConfiguration);
            return ConstraintUpdateResult.QUEUED;
        }

        // The level is known but its saved data is not ready; this is handled the same way as
        // having no level.
        if (!hydrated) {
            this.mirror.put(key, spec, safeConfiguration, ConstraintStatus.PENDING, null);
            rememberEarlyDeclaration(key, spec, safeConfiguration);
            return ConstraintUpdateResult.QUEUED;
        }

        CreateResult result = tryCreate(level, key, spec);
        if (result.status() == ConstraintStatus.ACTIVE) {
            SableConstraintHandle handle = result.handle().orElseThrow();
            this.mirror.put(key, spec, safeConfiguration, ConstraintStatus.ACTIVE, handle);
            this.topology.bindSynaxisHandle(key, spec, handle.nativeHandle());
            applyConfiguration(handle, spec, safeConfiguration);
            applyDesiredCommands(key, spec, handle);
            // hydrated is always true on this path, so this drops any early declaration for the
            // key; the same holds for the two calls below.
            rememberIfEarly(hydrated, key, spec, safeConfiguration);
            rebuildPendingIndex(dimension);
            persist(level);
            return ConstraintUpdateResult.APPLIED;
        }
        // Bodies not loaded or session inactive: the record waits as PENDING in the rebuilt index
        // and is enqueued when one of its bodies is activated.
        if (result.status() == ConstraintStatus.PENDING) {
            this.mirror.put(key, spec, safeConfiguration, ConstraintStatus.PENDING, null);
            rememberIfEarly(hydrated, key, spec, safeConfiguration);
            rebuildPendingIndex(dimension);
            persist(level);
            return ConstraintUpdateResult.QUEUED;
        }
        // Native creation failed, so the record is kept as BROKEN and the call reports
        // INVALID_SPEC.
        this.mirror.put(key, spec, safeConfiguration, ConstraintStatus.BROKEN, null);
        rememberIfEarly(hydrated, key, spec, safeConfiguration);
        rebuildPendingIndex(dimension);
        persist(level);
        return ConstraintUpdateResult.INVALID_SPEC;
    }

    @Override
    public ConstraintUpdateResult remove(ConstraintKey key) {
        // Removes one constraint and writes saved data if it existed.
        return removeInternal(key, true);
    }

    @Override
    public int removeBody(BodyId bodyId) {
        // Returns how many constraints existed and were removed. Saved data is written once at the
        // end rather than once per key.
        if (bodyId == null) {
            return 0;
        }
        List<ConstraintKey> keys = this.mirror.keysOf(bodyId);
        if (keys.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (ConstraintKey key : keys) {
            if (removeInternal(key, false) == ConstraintUpdateResult.APPLIED) {
                removed++;
            }
        }
        if (removed > 0) {
            persist(bodyId.dimension());
        }
        return removed;
    }

    @Override
    public void removeOwnedBy(ConstraintOwner owner) {
        if (owner == null) {
            return;
        }
        List<ConstraintKey> keys = this.mirror.keysOwnedBy(owner);
        if (keys.isEmpty()) {
            return;
        }
        for (ConstraintKey key : keys) {
            removeInternal(key, false);
        }
        persist(owner.dimension());
    }

    @Override
    public ConstraintUpdateResult command(ConstraintKey key, ConstraintCommand command) {
        // Order of dispatch: clear desired commands; patch the configuration for contact and limit
        // commands; rewrite the spec for lock and unlock; store anything else as a desired motor
        // command.
        if (key == null || command == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        // Clearing works whether or not a record exists; the result only reports whether the key
        // is known.
        if (command instanceof ClearDesiredConstraintCommand) {
            this.desiredCommands.remove(key);
            return this.mirror.contains(key) ? ConstraintUpdateResult.APPLIED : ConstraintUpdateResult.NOT_FOUND;
        }

        Optional<ConstraintSpec> spec = this.mirror.spec(key);
        if (spec.isEmpty()) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        ConstraintUpdateResult validation = validateCommand(spec.get(), command);
        if (validation != ConstraintUpdateResult.APPLIED) {
            return validation;
        }
        // Contact and limit commands become part of the stored configuration, so they are saved
        // and reapplied, instead of being kept as desired commands.
        if (command instanceof ContactConfiguration contact) {
            return patchConfiguration(key, spec.get(), configuration -> configuration.withContactsEnabled(contact.enabled()));
        }
        if (command instanceof RemoveGenericLimitConfiguration removeLimit) {
            return patchConfiguration(key, spec.get(), configuration -> configuration.withoutGenericLimit(removeLimit.axis()));
        }
        if (command instanceof GenericLimitConfiguration genericLimit) {
            return patchConfiguration(key, spec.get(), configuration -> configuration.withGenericLimit(genericLimit.axis(), genericLimit.min(), genericLimit.max()));
        }
        // The cast holds because validateCommand accepts lock and unlock only for a
        // GenericConstraintSpec.
        if (command instanceof LockGenericAxesCommand lockAxes) {
            return lockGenericAxes(key, (GenericConstraintSpec) spec.get(), lockAxes);
        }
        if (command instanceof UnlockGenericAxesCommand unlockAxes) {
            return unlockGenericAxes(key, (GenericConstraintSpec) spec.get(), unlockAxes);
        }

        // The command is stored before it is applied, so it is replayed after any later rebuild; a
        // newer motor command replaces an older one for the same slot.
        DesiredConstraintCommands commands = this.desiredCommands.computeIfAbsent(key, ignored -> new DesiredConstraintCommands());
        commands.put(command);
        Optional<SableConstraintHandle> handle = activeSableHandle(key);
        if (handle.isEmpty() || !handle.get().isValid()) {
            return ConstraintUpdateResult.STORED_DESIRED;
        }
        ConstraintUpdateResult result = applyCommand(handle.get(), command);
        // Any failure to apply on the live handle still reports STORED_DESIRED, because the
        // command stays stored for the next handle.
        return result == ConstraintUpdateResult.APPLIED ? result : ConstraintUpdateResult.STORED_DESIRED;
    }

    @Override
    public ConstraintUpdateResult configure(ConstraintKey key, ConstraintConfiguration configuration) {
        // Replaces the whole configuration, unlike the command paths, which patch single fields of
        // it.
        if (key == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        Optional<ConstraintSpec> spec = this.mirror.spec(key);
        if (spec.isEmpty()) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        ConstraintConfiguration safeConfiguration = configuration == null ? ConstraintConfiguration.EMPTY : configuration;
        ConstraintUpdateResult validation = validateConfiguration(spec.get(), safeConfiguration);
        if (validation != ConstraintUpdateResult.APPLIED) {
            return validation;
        }
        return setConfiguration(key, spec.get(), safeConfiguration);
    }

    @Override
    public Optional<ConstraintSpec> spec(ConstraintKey key) {
        return this.mirror.spec(key);
    }

    @Override
    public Optional<ConstraintConfiguration> configuration(ConstraintKey key) {
        return this.mirror.configuration(key);
    }

    @Override
    public Optional<ConstraintStatus> status(ConstraintKey key) {
        return this.mirror.status(key);
    }

    /**
     * Counts records by status and reads index figures; ensurePendingIndex rebuilds the index
     * first if its version is stale. A status other than the three named ones counts only toward
     * the total.
     */
    public PendingDiagnostics pendingDiagnostics(ServerLevel level) {
        registerLevel(level);
        ensureHydrated(level);
        ResourceKey<Level> dimension = level.dimension();
        PendingClusterIndex index = ensurePendingIndex(dimension);
        int total = 0;
        int active = 0;
        int pending = 0;
        int broken = 0;
        for (ConstraintMirrorRecord record : this.mirror.records(dimension)) {
            total++;
            switch (record.status()) {
                case ACTIVE -> active++;
                case PENDING -> pending++;
                case BROKEN -> broken++;
                default -> {
                }
            }
        }
        // Counts keys currently marked as queued for this dimension, or zero if nothing was ever
        // queued.
        int queued = this.queuedPending.getOrDefault(dimension, Set.of()).size();
        return new PendingDiagnostics(
            total,
            active,
            pending,
            broken,
            index.clusterCount(),
            index.graphPendingKeys(),
            index.directPendingKeys(),
            index.clusterByBody().size(),
            queued,
            index.recordVersion()
        );
    }

    /**
     * A record is stale when either endpoint is a non-ground body in this dimension whose UUID is
     * not in validBodyIds. For example, bodyA ground and bodyB with id X, with valid ids {Y}, is
     * stale. A null set is treated as empty, which makes every record with a non-ground endpoint
     * here stale.
     */
    public StaleAuditResult auditStaleRecords(ServerLevel level, Set<UUID> validBodyIds, boolean prune) {
        registerLevel(level);
        ensureHydrated(level);
        ResourceKey<Level> dimension = level.dimension();
        Set<UUID> validIds = validBodyIds == null ? Set.of() : validBodyIds;
        ArrayList<ConstraintKey> staleKeys = new ArrayList<>();
        int checked = 0;
        int stalePending = 0;
        int staleActive = 0;
        int staleBroken = 0;
        for (ConstraintMirrorRecord record : this.mirror.records(dimension)) {
            checked++;
            if (!staleEndpoint(record.spec().bodyA(), dimension, validIds) && !staleEndpoint(record.spec().bodyB(), dimension, validIds)) {
                continue;
            }
            staleKeys.add(record.key());
            switch (record.status()) {
                case ACTIVE -> staleActive++;
                case PENDING -> stalePending++;
                case BROKEN -> staleBroken++;
                default -> {
                }
            }
        }

        int pruned = 0;
        // Pruning drops desired commands, early declarations and records, and reports the native
        // handles to topology under BODY_REMOVED before destroying them.
        if (prune && !staleKeys.isEmpty()) {
            ArrayList<ConstraintRuntimeBinding> removedBindings = new ArrayList<>();
            for (ConstraintKey key : staleKeys) {
                this.desiredCommands.remove(key);
                forgetEarlyDeclaration(key);
                detach(key).ifPresent(removedBindings::add);
                pruned++;
            }
            this.topology.removeObservedHandles(nativeHandles(removedBindings), ConstraintTopologyCause.BODY_REMOVED);
            destroyAll(removedBindings);
            rebuildPendingIndex(dimension);
            persist(level);
        }

        // At most 12 keys are sampled as strings, while every count reflects the full stale list.
        List<String> samples = staleKeys.stream()
            .limit(12)
            .map(ConstraintKey::toString)
            .toList();
        return new StaleAuditResult(
            checked,
            staleKeys.size(),
            staleActive,
            stalePending,
            staleBroken,
            pruned,
            samples
        );
    }

    /**
     * Clears every per-session map and the whole mirror; persist is not called, so saved data is
     * left as it is.
     */
    public void clearSessionState() {
        this.levels.clear();
        this.readyLevels.clear();
        this.hydratedLevels.clear();
        this.pendingQueues.clear();
        this.queuedPending.clear();
        this.pendingClusterIndexes.clear();
        this.earlyDeclarations.clear();
        this.desiredCommands.clear();
        this.mirror.clear();
    }

    /**
     * Null, ground and other-dimension endpoints are never stale.
     */
    private static boolean staleEndpoint(BodyId bodyId, ResourceKey<Level> dimension, Set<UUID> validBodyIds) {
        return bodyId != null
            && !bodyId.isGround()
            && bodyId.dimension().equals(dimension)
            && !validBodyIds.contains(bodyId.id());
    }

    /**
     * Existence is read before detaching so the result can tell APPLIED from NOT_FOUND; the index
     * is rebuilt either way.
     */
    private ConstraintUpdateResult removeInternal(ConstraintKey key, boolean persistAfter) {
        if (key == null) {
            return ConstraintUpdateResult.INVALID_SPEC;
        }
        boolean existed = this.mirror.contains(key);
        this.desiredCommands.remove(key);
        forgetEarlyDeclaration(key);
        destroy(detach(key));
        rebuildPendingIndex(key.owner().dimension());
        if (existed && persistAfter) {
            persist(key.owner().dimension());
        }
        return existed ? ConstraintUpdateResult.APPLIED : ConstraintUpdateResult.NOT_FOUND;
    }

    /**
     * Clears only the queue marker; the key may stay in the queue, and drainPending then skips it
     * because the record is gone.
     */
    private Optional<ConstraintRuntimeBinding> detach(ConstraintKey key) {
        removePendingMarker(key);
        return this.mirror.removeRecord(key);
    }

    /**
     * Yields a handle only for a bound Sable handle; other binding types give empty.
     */
    private Optional<SableConstraintHandle> activeSableHandle(ConstraintKey key) {
        return this.mirror.activeBinding(key, false)
            .filter(SableConstraintHandle.class::isInstance)
            .map(SableConstraintHandle.class::cast);
    }

    /**
     * The patched configuration is checked against the spec before it is stored, so a rejected
     * patch leaves the stored configuration as it was.
     */
    private ConstraintUpdateResult patchConfiguration(ConstraintKey key,
                                                      ConstraintSpec spec,
                                                      UnaryOperator<ConstraintConfiguration> patch) {
        ConstraintConfiguration current = this.mirror.configuration(key).orElse(null);
        if (current == null) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        ConstraintConfiguration next = patch.apply(current);
        ConstraintUpdateResult validation = validateConfiguration(spec, next);
        if (validation != ConstraintUpdateResult.APPLIED) {
            return validation;
        }
        return setConfiguration(key, spec, next);
    }

    /**
     * Stores next as the key's configuration and, where a valid live handle exists, applies it
     * there or rebuilds the joint.
     */
    private ConstraintUpdateResult setConfiguration(ConstraintKey key,
                                                    ConstraintSpec spec,
                                                    ConstraintConfiguration next) {
        ResourceKey<Level> dimension = key.owner().dimension();
        ServerLevel level = this.levels.get(dimension);
        if (level != null) {
            ensureHydrated(level);
        }
        boolean hydrated = level != null && this.hydratedLevels.get(dimension) == level;
        ConstraintConfiguration current = this.mirror.configuration(key).orElse(null);
        if (current == null) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        // With nothing changed, nothing is written: the result is APPLIED only when a valid live
        // handle exists, otherwise STORED_DESIRED.
        if (current.equals(next)) {
            return activeSableHandle(key)
                .filter(SableConstraintHandle::isValid)
                .isPresent()
                    ? ConstraintUpdateResult.APPLIED
                    : ConstraintUpdateResult.STORED_DESIRED;
        }

        Optional<SableConstraintHandle> activeHandle = activeSableHandle(key);
        // Changes the live joint cannot undo go through replace, which rebuilds the joint with
        // next. For example, a generic constraint whose limits go from {X} to {} is rebuilt.
        if (activeHandle.isPresent()
            && activeHandle.get().isValid()
            && requiresNativeRebuildForConfigurationChange(spec, current, next)) {
            return replace(key, spec, next);
        }

        // Otherwise the record is updated in place, saved only when hydrated; before hydration the
        // early declaration carries the change instead.
        if (!this.mirror.updateConfiguration(key, next)) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        rememberIfEarly(hydrated, key, spec, next);
        if (hydrated) {
            persist(level);
        }

        if (activeHandle.isEmpty() || !activeHandle.get().isValid()) {
            return ConstraintUpdateResult.STORED_DESIRED;
        }
        // Incremental apply on the live handle; a handle that refuses still keeps the stored
        // configuration, so the call reports STORED_DESIRED.
        ConstraintUpdateResult result = applyConfiguration(activeHandle.get(), spec, next);
        return result == ConstraintUpdateResult.APPLIED ? result : ConstraintUpdateResult.STORED_DESIRED;
    }

    /**
     * Adding locks needs no rebuild. For example, locked {X} and command {X, Y} gives {X, Y},
     * while command {X} changes nothing and returns APPLIED at once.
     */
    private ConstraintUpdateResult lockGenericAxes(ConstraintKey key,
                                                   GenericConstraintSpec spec,
                                                   LockGenericAxesCommand command) {
        EnumSet<ConstraintAxis> nextLockedAxes = EnumSet.noneOf(ConstraintAxis.class);
        nextLockedAxes.addAll(spec.lockedAxes());
        if (!nextLockedAxes.addAll(command.axes())) {
            return ConstraintUpdateResult.APPLIED;
        }

        GenericConstraintSpec nextSpec = new GenericConstraintSpec(
            spec.bodyA(),
            spec.bodyB(),
            spec.anchorA(),
            spec.anchorB(),
            spec.frameA(),
            spec.frameB(),
            nextLockedAxes
        );
        // Drops this key's desired-command entry only if it is already empty; stored motor
        // commands are kept.
        DesiredConstraintCommands commands = this.desiredCommands.get(key);
        if (commands != null && commands.isEmpty()) {
            this.desiredCommands.remove(key, commands);
        }

        // The spec is changed in place, keeping the status and live handle instead of rebuilding.
        if (!this.mirror.updateSpec(key, nextSpec)) {
            return ConstraintUpdateResult.NOT_FOUND;
        }
        ResourceKey<Level> dimension = key.owner().dimension();
        ServerLevel level = this.levels.get(dimension);
        boolean hydrated = level != null && this.hydratedLevels.get(dimension) == level;
        rememberIfEarly(hydrated, key, nextSpec, this.mirror.configuration(key).orElse(ConstraintConfiguration.EMPTY));
        // Only pending records sit in the index, so an active or broken record needs no rebuild
        // here.
        if (this.mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
            rebuildPendingIndex(dimension);
        }
        if (hydrated) {
            persist(level);
        }

        Optional<SableConstraintHandle> handle = activeSableHandle(key);
        if (handle.isEmpty() || !handle.get().isValid()) {
            return ConstraintUpdateResult.STORED_DESIRED;
        }
        // The live generic handle is given the command's axes, which may include some that were
        // already locked.
        if (handle.get() instanceof SableGenericConstraintHandle genericHandle) {
            genericHandle.lockAxes(command.axes());
            return ConstraintUpdateResult.APPLIED;
        }
        return ConstraintUpdateResult.STORED_DESIRED;
    }

    /**
     * Unlocking goes through replace and so always rebuilds the joint. For example, locked {X, Y}
     * and unlock {Y} gives {X}; unlock {Z} removes nothing and returns APPLIED without a rebuild.
     */
    private ConstraintUpdateResult unlockGenericAxes(ConstraintKey key,
                                                     GenericConstraintSpec spec,
                                                     UnlockGenericAxesCommand command) {
        EnumSet<ConstraintAxis> nextLockedAxes = EnumSet.noneOf(ConstraintAxis.class);
        nextLockedAxes.addAll(spec.lockedAxes());
        if (!nextLockedAxes.removeAll(command.axes())) {
            return ConstraintUpdateResult.APPLIED;
        }
        ConstraintConfiguration configuration = this.mirror.configuration(key).orElse(ConstraintConfiguration.EMPTY);
        return replace(key, new GenericConstraintSpec(
            spec.bodyA(),
            spec.bodyB(),
            spec.anchorA(),
            spec.anchorB(),
            spec.frameA(),
            spec.frameB(),
            nextLockedAxes
        ), configuration);
    }

    /**
     * Bindings that are not Sable handles are skipped; the result is an unmodifiable list.
     */
    private static List<PhysicsConstraintHandle> nativeHandles(Collection<? extends ConstraintRuntimeBinding> bindings) {
        if (bindings == null || bindings.isEmpty()) {
            return List.of();
        }
        ArrayList<PhysicsConstraintHandle> handles = new ArrayList<>(bindings.size());
        for (ConstraintRuntimeBinding binding : bindings) {
            if (binding instanceof SableConstraintHandle handle) {
                handles.add(handle.nativeHandle());
            }
        }
        return List.copyOf(handles);
    }

    private Optional<ServerSubLevel> resolve(ServerLevel level, BodyId bodyId) {
        // A ground endpoint has no sublevel, so tryCreate passes null for it to the pipeline.
        if (bodyId.isGround()) {
            return Optional.empty();
        }
        return this.lookup.serverSubLevel(level, bodyId);
    }

    /**
     * Stays PENDING while the session guard is inactive, the container is missing or a non-ground
     * body is not loaded. It is BROKEN when creation yields nothing, yields an invalid handle or
     * throws.
     */
    private CreateResult tryCreate(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
        if (!this.sessionGuard.active()) {
            return CreateResult.pending();
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return CreateResult.pending();
        }
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        ServerSubLevel bodyA = resolve(level, spec.bodyA()).orElse(null);
        ServerSubLevel bodyB = resolve(level, spec.bodyB()).orElse(null);
        // Empty lookup for a non-ground endpoint means the body is not loaded yet.
        if ((bodyA == null && !spec.bodyA().isGround()) || (bodyB == null && !spec.bodyB().isGround())) {
            return CreateResult.pending();
        }
        try {
            // Native creation runs inside the topology wrapper, which is told the key and spec of
            // the add it should expect.
            Optional<SableConstraintHandle> created = this.topology.withExpectedSynaxisAdd(
                key,
                spec,
                () -> create(pipeline, bodyA, bodyB, spec)
            );
            if (created.isEmpty()) {
                return CreateResult.broken();
            }
            SableConstraintHandle handle = created.get();
            if (!handle.isValid()) {
                // An invalid fresh handle is reported to topology as pruned and the constraint is
                // treated as broken.
                this.topology.removeObservedHandles(List.of(handle.nativeHandle()), ConstraintTopologyCause.HANDLE_PRUNE);
                return CreateResult.broken();
            }
            // No-contact specs are built as free joints and have contacts turned off right here.
            if (spec instanceof NoContactConstraintSpec) {
                handle.setContactsEnabled(false);
            }
            return CreateResult.active(handle);
        } catch (RuntimeException e) {
            Synaxis.LOGGER.warn("Failed creating constraint {}", key, e);
            return CreateResult.broken();
        }
    }

    /**
     * Maps each spec kind to a native configuration; any other kind yields empty, which tryCreate
     * treats as broken. Ground endpoints arrive here as null bodies.
     */
    private Optional<SableConstraintHandle> create(PhysicsPipeline pipeline, ServerSubLevel bodyA, ServerSubLevel bodyB, ConstraintSpec spec) {
        if (spec instanceof FixedConstraintSpec fixed) {
            return Optional.of(new SableConstraintHandle(
                pipeline.addConstraint(bodyA, bodyB, new FixedConstraintConfiguration(fixed.anchorA(), fixed.anchorB(), fixed.orientation())),
                this.sessionGuard
            ));
        }
        if (spec instanceof FreeConstraintSpec free) {
            return Optional.of(new SableConstraintHandle(
                pipeline.addConstraint(bodyA, bodyB, new FreeConstraintConfiguration(free.anchorA(), free.anchorB(), free.orientation())),
                this.sessionGuard
            ));
        }
        // Uses the same native configuration as a free joint; only the contact switch in tryCreate
        // tells the two apart.
        if (spec instanceof NoContactConstraintSpec noContact) {
            return Optional.of(new SableConstraintHandle(
                pipeline.addConstraint(bodyA, bodyB, new FreeConstraintConfiguration(noContact.anchorA(), noContact.anchorB(), noContact.orientation())),
                this.sessionGuard
            ));
        }
        if (spec instanceof GenericConstraintSpec generic) {
            // The casts depend on the pipeline returning the matching handle type; a
            // ClassCastException is a RuntimeException, so tryCreate would catch it and mark the
            // constraint broken.
            return Optional.of(new SableGenericConstraintHandle((GenericConstraintHandle) pipeline.addConstraint(
                bodyA,
                bodyB,
                new GenericConstraintConfiguration(generic.anchorA(), generic.anchorB(), generic.frameA(), generic.frameB(), mapAxes(generic.lockedAxes()))
            ), this.sessionGuard));
        }
        if (spec instanceof RotaryConstraintSpec rotary) {
            return Optional.of(new SableMotorizedRotaryConstraintHandle((RotaryConstraintHandle) pipeline.addConstraint(
                bodyA,
                bodyB,
                new RotaryConstraintConfiguration(rotary.anchorA(), rotary.anchorB(), rotary.normalA(), rotary.normalB())
            ), this.sessionGuard));
        }
        return Optional.empty();
    }

    /**
     * Null or empty gives an empty set; axes that map to the same joint axis collapse into one
     * entry; the result is unmodifiable.
     */
    private static Set<ConstraintJointAxis> mapAxes(Set<ConstraintAxis> axes) {
        if (axes == null || axes.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ConstraintJointAxis> mapped = new LinkedHashSet<>();
        for (ConstraintAxis axis : axes) {
            mapped.add(SableGenericConstraintHandle.mapAxis(axis));
        }
        return Set.copyOf(mapped);
    }

    /**
     * Without a registered level for the dimension, nothing is written.
     */
    private void persist(ResourceKey<Level> dimension) {
        ServerLevel level = this.levels.get(dimension);
        if (level != null) {
            persist(level);
        }
    }

    /**
     * Overwrites the saved records with every mirror record for the dimension; this is a no-op
     * while saved data is not ready.
     */
    private void persist(ServerLevel level) {
        ensureHydrated(level);
        ConstraintMirrorSavedData.getIfReady(level)
            .ifPresent(savedData -> savedData.replaceAll(this.mirror.records(level.dimension())));
    }

    /**
     * Records whose key or endpoints lie outside this level are dropped with a warning.
     */
    private List<ConstraintMirrorRecord> loadMirror(ConstraintMirrorSavedData savedData, ServerLevel level) {
        List<ConstraintMirrorRecord> saved = savedData.records();
        ArrayList<ConstraintMirrorRecord> records = new ArrayList<>(saved.size());
        for (ConstraintMirrorRecord record : saved) {
            if (!hasMatchingDimensions(level, record.key(), record.spec())) {
                Synaxis.LOGGER.warn("Ignoring persisted constraint {} with mismatched dimensions while loading {}", record.key(), level.dimension().location());
                continue;
            }
            // No native handles exist right after loading, so ACTIVE records come back as PENDING;
            // BROKEN stays BROKEN.
            ConstraintStatus status = record.status() == ConstraintStatus.ACTIVE ? ConstraintStatus.PENDING : record.status();
            records.add(new ConstraintMirrorRecord(record.key(), record.spec(), record.configuration(), status));
        }
        return List.copyOf(records);
    }

    /**
     * Loaded records come first and early ones overwrite them by key. For example, loaded [a, b]
     * and early {b2 for b, c} gives [a, b2, c].
     */
    private List<ConstraintMirrorRecord> mergeEarlyDeclarations(ResourceKey<Level> dimension, List<ConstraintMirrorRecord> loaded) {
        Map<ConstraintKey, ConstraintMirrorRecord> early = this.earlyDeclarations.get(dimension);
        if (early == null || early.isEmpty()) {
            return loaded;
        }
        LinkedHashMap<ConstraintKey, ConstraintMirrorRecord> merged = new LinkedHashMap<>();
        for (ConstraintMirrorRecord record : loaded) {
            merged.put(record.key(), record);
        }
        for (ConstraintMirrorRecord record : early.values()) {
            merged.put(record.key(), record);
        }
        return List.copyOf(merged.values());
    }

    private void rememberIfEarly(boolean hydrated, ConstraintKey key, ConstraintSpec spec, ConstraintConfiguration configuration) {
        // When hydrated the stored record is authoritative, so any early copy is dropped;
        // otherwise the early copy is refreshed to match.
        if (hydrated) {
            forgetEarlyDeclaration(key);
        } else {
            rememberEarlyDeclaration(key, spec, configuration);
        }
    }

    private void rememberEarlyDeclaration(ConstraintKey key, ConstraintSpec spec, ConstraintConfiguration configuration) {
        // Early records are always stored as PENDING, and a null configuration becomes EMPTY.
        this.earlyDeclarations.computeIfAbsent(key.owner().dimension(), ignored -> new ConcurrentHashMap<>())
            .put(key, new ConstraintMirrorRecord(key, spec, configuration == null ? ConstraintConfiguration.EMPTY : configuration, ConstraintStatus.PENDING));
    }

    private void forgetEarlyDeclaration(ConstraintKey key) {
        Map<ConstraintKey, ConstraintMirrorRecord> declarations = this.earlyDeclarations.get(key.owner().dimension());
        if (declarations == null) {
            return;
        }
        declarations.remove(key);
        if (declarations.isEmpty()) {
            // Conditional remove drops the dimension entry only if it still maps to this emptied
            // map.
            this.earlyDeclarations.remove(key.owner().dimension(), declarations);
        }
    }

    /**
     * Activates pending keys for every loaded, not-removed sublevel; a level with no container
     * does nothing.
     */
    private void activateLoadedPending(ServerLevel level) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        for (SubLevel subLevel : container.getAllSubLevels()) {
            if (subLevel instanceof ServerSubLevel serverSubLevel && !serverSubLevel.isRemoved()) {
                activatePendingForBody(level.dimension(), SableBodyIds.of(level, serverSubLevel));
            }
        }
    }

    private void activatePendingForBody(ResourceKey<Level> dimension, BodyId bodyId) {
        // Ground is never an index key, so it is skipped.
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        // Each key is checked for PENDING once more at enqueue time, then deduplicated.
        ensurePendingIndex(dimension).activate(bodyId, this::enqueueStillPending);
    }

    /**
     * Reuses the cached index while its version equals the mirror's current record version;
     * otherwise builds a new one and caches it.
     */
    private PendingClusterIndex ensurePendingIndex(ResourceKey<Level> dimension) {
        long version = this.mirror.recordVersion(dimension);
        PendingClusterIndex index = this.pendingClusterIndexes.get(dimension);
        if (index == null || index.recordVersion() != version) {
            index = buildPendingIndex(dimension, version);
            this.pendingClusterIndexes.put(dimension, index);
        }
        return index;
    }

    private void rebuildPendingIndex(ResourceKey<Level> dimension) {
        // Unlike ensurePendingIndex, this rebuilds even when the version matches.
        this.pendingClusterIndexes.put(dimension, buildPendingIndex(dimension, this.mirror.recordVersion(dimension)));
    }

    /**
     * Graph keys are grouped into clusters by walking the mirror from a root body, and each
     * cluster's pending keys are indexed under every non-ground body in it, so loading any one
     * body enqueues the whole cluster. Non-graph keys, keys with two ground ends and clusters with
     * no non-ground body go into the direct map under each non-ground endpoint.
     */
    private PendingClusterIndex buildPendingIndex(ResourceKey<Level> dimension, long recordVersion) {
        LinkedHashMap<BodyId, PendingCluster> clusterByBody = new LinkedHashMap<>();
        LinkedHashMap<BodyId, Set<ConstraintKey>> directPendingByBody = new LinkedHashMap<>();
        HashSet<ConstraintKey> visitedGraphKeys = new HashSet<>();
        int clusterCount = 0;
        int graphPendingKeys = 0;
        int directPendingKeys = 0;
        for (ConstraintKey key : this.mirror.keys(dimension)) {
            if (this.mirror.status(key).orElse(ConstraintStatus.REMOVED) != ConstraintStatus.PENDING) {
                continue;
            }
            Optional<ConstraintSpec> maybeSpec = this.mirror.spec(key);
            if (maybeSpec.isEmpty()) {
                continue;
            }
            ConstraintSpec spec = maybeSpec.get();
            if (!spec.participatesInGraph()) {
                directPendingKeys++;
                addDirectPending(directPendingByBody, spec, key);
                continue;
            }

            // Counts every pending graph key, including ones already covered by an earlier cluster
            // walk.
            graphPendingKeys++;
            // Keys reached by an earlier cluster walk are already indexed through that cluster.
            if (visitedGraphKeys.contains(key)) {
                continue;
            }
            BodyId root = clusterRoot(spec);
            // Both ends are ground, so there is nothing to walk from.
            if (root == null) {
                directPendingKeys++;
                addDirectPending(directPendingByBody, spec, key);
                visitedGraphKeys.add(key);
                continue;
            }
            BodyCluster cluster = this.mirror.clusterOf(root, PENDING_CLUSTER_OPTIONS, false);
            LinkedHashSet<ConstraintKey> pendingKeys = new LinkedHashSet<>();
            LinkedHashSet<BodyId> bodies = new LinkedHashSet<>();
            for (ConstraintEdge edge : cluster.edges()) {
                visitedGraphKeys.add(edge.key());
                addBodyIfDynamic(bodies, edge.bodyA());
                addBodyIfDynamic(bodies, edge.bodyB());
                // The walk can return edges that are not pending; only pending ones are queued for
                // creation.
                if (this.mirror.status(edge.key()).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
                    pendingKeys.add(edge.key());
                }
            }
            for (BodyId body : cluster.bodies()) {
                addBodyIfDynamic(bodies, body);
            }

            // A walk with no pending edges adds nothing to the index.
            if (pendingKeys.isEmpty()) {
                continue;
            }
            // A cluster with no non-ground body falls back to direct indexing and is counted as
            // direct.
            if (bodies.isEmpty()) {
                for (ConstraintKey pendingKey : pendingKeys) {
                    this.mirror.spec(pendingKey).ifPresent(pendingSpec -> addDirectPending(directPendingByBody, pendingSpec, pendingKey));
                }
                directPendingKeys += pendingKeys.size();
                continue;
            }
            PendingCluster pendingCluster = new PendingCluster(Set.copyOf(bodies), Set.copyOf(pendingKeys));
            for (BodyId body : bodies) {
                clusterByBody.put(body, pendingCluster);
            }
            clusterCount++;
        }
        return new PendingClusterIndex(
            recordVersion,
            Map.copyOf(clusterByBody),
            copyDirectPending(directPendingByBody),
            clusterCount,
            graphPendingKeys,
            directPendingKeys
        );
    }

    /**
     * Prefers bodyA, then bodyB; returns null when both are ground.
     */
    private static BodyId clusterRoot(ConstraintSpec spec) {
        if (!spec.bodyA().isGround()) {
            return spec.bodyA();
        }
        return spec.bodyB().isGround() ? null : spec.bodyB();
    }

    private static void addDirectPending(Map<BodyId, Set<ConstraintKey>> directPendingByBody, ConstraintSpec spec, ConstraintKey key) {
        addDirectPending(directPendingByBody, spec.bodyA(), key);
        addDirectPending(directPendingByBody, spec.bodyB(), key);
    }

    /**
     * Ground and null bodies are never indexed.
     */
    private static void addDirectPending(Map<BodyId, Set<ConstraintKey>> directPendingByBody, BodyId bodyId, ConstraintKey key) {
        if (bodyId == null || bodyId.isGround()) {
            return;
        }
        directPendingByBody.computeIfAbsent(bodyId, ignored -> new LinkedHashSet<>()).add(key);
    }

    private static void addBodyIfDynamic(Set<BodyId> bodies, BodyId bodyId) {
        if (bodyId != null && !bodyId.isGround()) {
            bodies.add(bodyId);
        }
    }

    /**
     * Freezes each inner set and the outer map so the cached index cannot change after it is
     * built.
     */
    private static Map<BodyId, Set<ConstraintKey>> copyDirectPending(Map<BodyId, Set<ConstraintKey>> directPendingByBody) {
        LinkedHashMap<BodyId, Set<ConstraintKey>> copy = new LinkedHashMap<>();
        for (Map.Entry<BodyId, Set<ConstraintKey>> entry : directPendingByBody.entrySet()) {
            copy.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        return Map.copyOf(copy);
    }

    /**
     * The index may hold keys that have since activated or broken; only PENDING ones are queued.
     */
    private void enqueueStillPending(ConstraintKey key) {
        if (this.mirror.status(key).orElse(ConstraintStatus.REMOVED) == ConstraintStatus.PENDING) {
            enqueue(key);
        }
    }

    private void enqueue(ConstraintKey key) {
        ResourceKey<Level> dimension = key.owner().dimension();
        // Only a key newly added to the marker set reaches the queue, which keeps duplicates out.
        Set<ConstraintKey> queued = this.queuedPending.computeIfAbsent(dimension, ignored -> ConcurrentHashMap.newKeySet());
        if (queued.add(key)) {
            this.pendingQueues.computeIfAbsent(dimension, ignored -> new ConcurrentLinkedQueue<>()).add(key);
        }
    }

    private void removePendingMarker(ConstraintKey key) {
        Set<ConstraintKey> queued = this.queuedPending.get(key.owner().dimension());
        if (queued != null) {
            queued.remove(key);
        }
    }

    private void resetPending(ResourceKey<Level> dimension) {
        // Drops the queue, markers and cached index for the dimension; the next ensurePendingIndex
        // call rebuilds the index.
        this.pendingQueues.remove(dimension);
        this.queuedPending.remove(dimension);
        this.pendingClusterIndexes.remove(dimension);
    }

    private void clearDesiredCommands(ResourceKey<Level> dimension) {
        // Drops desired commands for every key owned in this dimension.
        this.desiredCommands.keySet().removeIf(key -> key.owner().dimension().equals(dimension));
    }

    private void destroyAll(Collection<? extends ConstraintRuntimeBinding> bindings) {
        bindings.forEach(this::destroy);
    }

    private void destroy(Optional<? extends ConstraintRuntimeBinding> binding) {
        binding.ifPresent(this::destroy);
    }

    /**
     * Only Sable handles are torn down; any other binding type is ignored.
     */
    private void destroy(ConstraintRuntimeBinding binding) {
        if (binding instanceof SableConstraintHandle handle) {
            handle.removeInternal();
        }
    }

    /**
     * Commands that do not fit the spec kind are pruned first, so a stored rotary motor is dropped
     * once the key holds a generic spec. The rest are replayed, and the entry goes away if nothing
     * is left.
     */
    private void applyDesiredCommands(ConstraintKey key, ConstraintSpec spec, SableConstraintHandle handle) {
        DesiredConstraintCommands commands = this.desiredCommands.get(key);
        if (commands == null) {
            return;
        }
        commands.pruneFor(spec);
        for (ConstraintCommand command : commands.snapshot()) {
            applyCommand(handle, command);
        }
        if (commands.isEmpty()) {
            this.desiredCommands.remove(key, commands);
        }
    }

    private static ConstraintUpdateResult validateConfiguration(ConstraintSpec spec, ConstraintConfiguration configuration) {
        // Null is accepted; callers turn null into EMPTY before storing.
        if (configuration == null) {
            return ConstraintUpdateResult.APPLIED;
        }
        // Contacts may not be turned on for a no-contact spec, and limits are allowed only on
        // generic specs.
        if (spec instanceof NoContactConstraintSpec && configuration.contactsEnabled().orElse(false)) {
            return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (!configuration.genericLimits().isEmpty() && !(spec instanceof GenericConstraintSpec)) {
            return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        return ConstraintUpdateResult.APPLIED;
    }

    private static ConstraintUpdateResult validateCommand(ConstraintSpec spec, ConstraintCommand command) {
        // Enabling contacts on a no-contact spec is rejected; disabling contacts, or any contact
        // setting on another spec kind, is accepted.
        if (command instanceof ContactConfiguration contact) {
            return spec instanceof NoContactConstraintSpec && contact.enabled()
                ? ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND
                : ConstraintUpdateResult.APPLIED;
        }
        if (command instanceof RotaryMotorCommand rotary) {
            // All four motor values must be finite; NaN or infinity gives INVALID_SPEC before the
            // spec kind is checked.
            if (!finite(rotary.targetAngle(), rotary.stiffness(), rotary.damping(), rotary.maxForce())) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof RotaryConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof GenericMotorCommand generic) {
            if (generic.axis() == null || !finite(generic.target(), generic.stiffness(), generic.damping(), generic.maxForce())) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof GenericConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof GenericLimitConfiguration generic) {
            // min may equal max; for example min 1 and max 0 is INVALID_SPEC.
            if (generic.axis() == null || !finite(generic.min(), generic.max()) || generic.max() < generic.min()) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof GenericConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof RemoveGenericLimitConfiguration generic) {
            if (generic.axis() == null) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof GenericConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof LockGenericAxesCommand generic) {
            if (generic.axes() == null || generic.axes().isEmpty() || generic.axes().contains(null)) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof GenericConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof UnlockGenericAxesCommand generic) {
            if (generic.axes() == null || generic.axes().isEmpty() || generic.axes().contains(null)) {
                return ConstraintUpdateResult.INVALID_SPEC;
            }
            return spec instanceof GenericConstraintSpec
                ? ConstraintUpdateResult.APPLIED
                : ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        // ClearDesiredConstraintCommand never reaches here, because command handles it first.
        return ConstraintUpdateResult.UNSUPPORTED_COMMAND;
    }

    /**
     * Generic constraints that lose a limit axis, and any constraint whose contact setting is
     * cleared, need a rebuild. Adding or changing limits, and setting contacts, can be applied to
     * the live handle.
     */
    private static boolean requiresNativeRebuildForConfigurationChange(ConstraintSpec spec,
                                                                       ConstraintConfiguration previous,
                                                                       ConstraintConfiguration next) {
        // A contact setting that goes from set (true or false) back to unset counts as cleared;
        // switching between true and false is applied live.
        if (previous.contactsEnabled().isPresent() && next.contactsEnabled().isEmpty()) {
            return true;
        }
        if (!(spec instanceof GenericConstraintSpec)) {
            return false;
        }
        // For example, previous limits {X, Y} and next limits {X} triggers a rebuild, while next
        // limits {X, Y, Z} does not.
        for (ConstraintAxis axis : previous.genericLimits().keySet()) {
            if (!next.genericLimits().containsKey(axis)) {
                return true;
            }
        }
        return false;
    }

    private static ConstraintUpdateResult applyConfiguration(SableConstraintHandle handle,
                                                             ConstraintSpec spec,
                                                             ConstraintConfiguration configuration) {
        // An empty configuration changes nothing on the handle; unset contacts leave the handle's
        // current contact state as it is.
        if (configuration == null || configuration.isEmpty()) {
            return ConstraintUpdateResult.APPLIED;
        }
        if (configuration.contactsEnabled().isPresent()) {
            boolean enabled = configuration.contactsEnabled().get();
            if (spec instanceof NoContactConstraintSpec && enabled) {
                return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
            }
            handle.setContactsEnabled(enabled);
        }
        if (!configuration.genericLimits().isEmpty()) {
            // Contacts may already have been set when limits are rejected for a non-generic
            // handle.
            if (!(handle instanceof SableGenericConstraintHandle genericHandle)) {
                return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
            }
            for (Map.Entry<ConstraintAxis, ConstraintConfiguration.AxisLimit> entry : configuration.genericLimits().entrySet()) {
                genericHandle.setLimit(entry.getKey(), entry.getValue().min(), entry.getValue().max());
            }
        }
        return ConstraintUpdateResult.APPLIED;
    }

    private static ConstraintUpdateResult applyCommand(SableConstraintHandle handle, ConstraintCommand command) {
        // Contact commands apply to any handle kind; motor and limit commands need the matching
        // handle subtype.
        if (command instanceof ContactConfiguration contact) {
            handle.setContactsEnabled(contact.enabled());
            return ConstraintUpdateResult.APPLIED;
        }
        if (command instanceof RotaryMotorCommand rotary) {
            if (handle instanceof SableMotorizedRotaryConstraintHandle rotaryHandle) {
                rotaryHandle.setTargetAngle(
                    rotary.targetAngle(),
                    rotary.stiffness(),
                    rotary.damping(),
                    rotary.hasMaxForce(),
                    rotary.maxForce()
                );
                return ConstraintUpdateResult.APPLIED;
            }
            return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof GenericMotorCommand generic) {
            if (handle instanceof SableGenericConstraintHandle genericHandle) {
                genericHandle.setMotor(
                    generic.axis(),
                    generic.target(),
                    generic.stiffness(),
                    generic.damping(),
                    generic.hasMaxForce(),
                    generic.maxForce()
                );
                return ConstraintUpdateResult.APPLIED;
            }
            return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        if (command instanceof GenericLimitConfiguration generic) {
            if (handle instanceof SableGenericConstraintHandle genericHandle) {
                genericHandle.setLimit(generic.axis(), generic.min(), generic.max());
                return ConstraintUpdateResult.APPLIED;
            }
            return ConstraintUpdateResult.UNSUPPORTED_CONSTRAINT_KIND;
        }
        return ConstraintUpdateResult.UNSUPPORTED_COMMAND;
    }

    /**
     * NaN and both infinities fail; an empty argument list passes.
     */
    private static boolean finite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Refreshes the given keys once each, even if listed twice, then rebuilds the index and writes
     * saved data for each dimension where a refresh reported a change.
     */
    void refreshKeys(Collection<ConstraintKey> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        LinkedHashSet<ResourceKey<Level>> changedDimensions = new LinkedHashSet<>();
        ArrayList<ConstraintRuntimeBinding> removedBindings = new ArrayList<>();
        boolean changed = false;
        for (ConstraintKey key : new LinkedHashSet<>(keys)) {
            Optional<ConstraintRuntimeBinding> binding = this.mirror.activeBinding(key, false);
            if (this.mirror.refresh(key)) {
                binding.ifPresent(removedBindings::add);
                changedDimensions.add(key.owner().dimension());
                changed = true;
            }
        }
        if (!changed) {
            return;
        }
        this.topology.removeObservedHandles(nativeHandles(removedBindings), ConstraintTopologyCause.HANDLE_REFRESH);
        changedDimensions.forEach(this::rebuildPendingIndex);
        changedDimensions.forEach(this::persist);
    }

    /**
     * Adds a check that the owner belongs to this level, which is used when loading saved data.
     */
    private static boolean hasMatchingDimensions(ServerLevel level, ConstraintKey key, ConstraintSpec spec) {
        ResourceKey<Level> dimension = level.dimension();
        return hasMatchingDimensions(key, spec)
            && key.owner().dimension().equals(dimension);
    }

    private static boolean hasMatchingDimensions(ConstraintKey key, ConstraintSpec spec) {
        // Null input, or a null owner dimension, fails the check.
        if (key == null || spec == null) {
            return false;
        }
        ResourceKey<Level> dimension = key.owner().dimension();
        return dimension != null
            && spec.bodyA().dimension().equals(dimension)
            && spec.bodyB().dimension().equals(dimension);
    }

    /**
     * Immutable snapshot of pending work for one dimension, tagged with the mirror record version
     * it was built from.
     */
    private record PendingClusterIndex(long recordVersion,
                                       Map<BodyId, PendingCluster> clusterByBody,
                                       Map<BodyId, Set<ConstraintKey>> directPendingByBody,
                                       int clusterCount,
                                       int graphPendingKeys,
                                       int directPendingKeys) {
        /**
         * A key found both in a cluster and in the direct map is passed to enqueue twice; the
         * marker set stops the second add from reaching the queue.
         */
        private void activate(BodyId bodyId, Consumer<ConstraintKey> enqueue) {
            PendingCluster cluster = this.clusterByBody.get(bodyId);
            if (cluster != null) {
                cluster.pendingKeys().forEach(enqueue);
            }
            Set<ConstraintKey> direct = this.directPendingByBody.get(bodyId);
            if (direct != null) {
                direct.forEach(enqueue);
            }
        }
    }

    /**
     * Bodies whose activation should enqueue pendingKeys.
     */
    private record PendingCluster(Set<BodyId> bodies, Set<ConstraintKey> pendingKeys) {
    }

    /**
     * Counts read from the mirror, the pending index and the queue markers for one dimension.
     */
    public record PendingDiagnostics(int totalRecords,
                                     int activeRecords,
                                     int pendingRecords,
                                     int brokenRecords,
                                     int pendingClusters,
                                     int graphPendingKeys,
                                     int directPendingKeys,
                                     int indexedBodies,
                                     int queuedPendingKeys,
                                     long recordVersion) {
    }

    /**
     * Counts from one stale-record audit plus up to 12 sample keys.
     */
    public record StaleAuditResult(int checkedRecords,
                                   int staleRecords,
                                   int staleActiveRecords,
                                   int stalePendingRecords,
                                   int staleBrokenRecords,
                                   int prunedRecords,
                                   List<String> sampleKeys) {
    }

    /**
     * handle is present only when status is ACTIVE.
     */
    private record CreateResult(ConstraintStatus status, Optional<SableConstraintHandle> handle) {
        private static CreateResult active(SableConstraintHandle handle) {
            return new CreateResult(ConstraintStatus.ACTIVE, Optional.of(handle));
        }

        private static CreateResult pending() {
            return new CreateResult(ConstraintStatus.PENDING, Optional.empty());
        }

        private static CreateResult broken() {
            return new CreateResult(ConstraintStatus.BROKEN, Optional.empty());
        }
    }

    /**
     * Holds at most one rotary motor command and one generic motor command per axis; a newer
     * command replaces the older one in its slot.
     */
    private static final class DesiredConstraintCommands {
        private final Map<ConstraintAxis, GenericMotorCommand> genericMotors = new ConcurrentHashMap<>();
        private volatile RotaryMotorCommand rotaryMotor;

        /**
         * Command types other than these two motors are ignored.
         */
        private void put(ConstraintCommand command) {
            if (command instanceof RotaryMotorCommand nextRotary) {
                this.rotaryMotor = nextRotary;
                return;
            }
            if (command instanceof GenericMotorCommand nextGeneric) {
                this.genericMotors.put(nextGeneric.axis(), nextGeneric);
            }
        }

        /**
         * Rotary first, then generic motors in the map's iteration order, which the concurrent map
         * does not fix.
         */
        private List<ConstraintCommand> snapshot() {
            ArrayList<ConstraintCommand> commands = new ArrayList<>();
            if (this.rotaryMotor != null) {
                commands.add(this.rotaryMotor);
            }
            commands.addAll(this.genericMotors.values());
            return List.copyOf(commands);
        }

        /**
         * Keeps only commands that the spec kind can take.
         */
        private void pruneFor(ConstraintSpec spec) {
            if (!(spec instanceof RotaryConstraintSpec)) {
                this.rotaryMotor = null;
            }
            if (!(spec instanceof GenericConstraintSpec)) {
                this.genericMotors.clear();
            }
        }

        private boolean isEmpty() {
            return this.rotaryMotor == null && this.genericMotors.isEmpty();
        }
    }
}
