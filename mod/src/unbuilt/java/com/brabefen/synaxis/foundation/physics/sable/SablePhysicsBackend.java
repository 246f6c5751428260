/*
 * Connects the Synaxis physics runtime to Sable's server-side sublevels and drives it from Sable's
 * physics tick events. register subscribes three callbacks once. Container readiness records the
 * level and attaches a ConstraintObserver to each new container. The pre-physics tick publishes
 * body snapshots and runs controls between two substep dispatches. The post-physics tick refreshes
 * the loaded set, prunes and drains constraint work, drops vanished bodies and dispatches
 * AFTER_STEP. Per-dimension maps hold the known levels, containers, latest substep sequence and
 * loaded body ids. The loaded set reaches the constraint runtime through isBodyLoaded and is kept
 * current by tick snapshots and by observer callbacks.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.BodyRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsBackend;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsRuntime;
import com.brabefen.synaxis.foundation.physics.PhysicsSpatialQueries;
import com.brabefen.synaxis.foundation.physics.PhysicsTrackRedirectHooks;
import com.brabefen.synaxis.foundation.physics.assembly.AssemblyAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEventBus;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEvents;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;
import com.brabefen.synaxis.foundation.physics.redirect.RedirectKind;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class SablePhysicsBackend extends SableBodyLookup implements PhysicsBackend {
    /**
     * Budget passed to constraints.drainPending on every post-physics tick; what one unit covers
     * is decided by that method.
     */
    private static final int PENDING_REBUILD_BUDGET = 16;

    private final SableSpatialQueries spatialQueries;
    private final SableAssemblyAccess assembly = new SableAssemblyAccess();
    private final ConstraintRuntime constraintRuntime = new ConstraintRuntime();
    private final SableConstraintTopologyPublisher constraintTopology = new SableConstraintTopologyPublisher();
    /**
     * Field initializers run in textual order, so constraintRuntime and constraintTopology must
     * stay declared above this line and constraintGraph below it; otherwise a null would be passed
     * in.
     */
    private final SableConstraintAccess constraints = new SableConstraintAccess(this, constraintRuntime, constraintTopology);
    private final ConstraintGraphAccess constraintGraph = new SableConstraintGraphAccess(constraintRuntime, constraints);
    private final PhysicsSubstepEventBus substepEvents = new PhysicsSubstepEventBus();
    /**
     * One counter is shared by all dimensions and starts at 1, so the 0 default read in
     * postPhysicsTick never matches a real sequence. Numbers interleave across dimensions:
     * dimension A gets 1, dimension B gets 2, then A gets 3.
     */
    private final AtomicLong substepSequence = new AtomicLong(1L);
    /**
     * Holds the sequence issued by the latest pre-physics tick for each dimension, so the
     * post-physics AFTER_STEP dispatch carries the same number as that tick's two control phases.
     */
    private final ConcurrentMap<ResourceKey<Level>, Long> currentSequences = new ConcurrentHashMap<>();
    /**
     * Holds the live body ids for each dimension. snapshotLoadedBodies replaces a set whole,
     * ConstraintObserver edits it in place, and isBodyLoaded reads it.
     */
    private final ConcurrentMap<ResourceKey<Level>, Set<BodyId>> loadedBodies = new ConcurrentHashMap<>();
    private final ConcurrentMap<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    /**
     * Records the last container seen for each dimension; it is compared against a newly ready
     * container so the same container never gets a second observer.
     */
    private final ConcurrentMap<ResourceKey<Level>, ServerSubLevelContainer> observedContainers = new ConcurrentHashMap<>();
    /**
     * Guards register against subscribing the tick callbacks twice.
     */
    private boolean registered;

    public SablePhysicsBackend(PhysicsRuntime runtime) {
        super(runtime);
        this.spatialQueries = new SableSpatialQueries(runtime);
        // Lets the constraint runtime ask whether a body is loaded, with the answer taken from
        // loadedBodies.
        constraintRuntime.setBodyLoadedPredicate(this::isBodyLoaded);
        SableConstraintHooks.install(constraintTopology);
    }

    public ConstraintAccess constraints() {
        return constraints;
    }

    public AssemblyAccess assembly() {
        return assembly;
    }

    public PhysicsSpatialQueries spatialQueries() {
        return spatialQueries;
    }

    public ConstraintGraphAccess constraintGraph() {
        return constraintGraph;
    }

    public ConstraintTopologyView constraintTopology() {
        return constraintTopology;
    }

    public ConstraintTopologyEvents constraintTopologyEvents() {
        return constraintTopology.events();
    }

    public PhysicsSubstepEvents substepEvents() {
        return substepEvents;
    }

    /**
     * Returns silently for ground bodies, for a dimension whose level or container has not been
     * seen yet, and when no sublevel matches the id. Otherwise it asks the level's physics
     * pipeline to wake that sublevel.
     */
    public void wakeUp(BodyId bodyId) {
        Objects.requireNonNull(bodyId, "bodyId");
        if (bodyId.isGround()) {
            return;
        }
        ServerLevel level = levels.get(bodyId.dimension());
        if (level == null) {
            return;
        }
        ServerSubLevelContainer container = observedContainers.get(level.dimension());
        if (container == null) {
            return;
        }
        serverSubLevel(level, bodyId).ifPresent(subLevel -> container.physicsSystem().getPipeline().wakeUp(subLevel));
    }

    @Override
    public void register() {
        if (registered) {
            return;
        }

        registered = true;
        SableEventPlatform.INSTANCE.onSubLevelContainerReady(this::onSubLevelContainerReady);
        SableEventPlatform.INSTANCE.onPhysicsTick(this::prePhysicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(this::postPhysicsTick);
        Synaxis.LOGGER.info("Synaxis Sable physics backend registered");
    }

    /**
     * Only server levels that have server containers are tracked; anything else returns early.
     */
    private void onSubLevelContainerReady(Level level, SubLevelContainer container) {
        if (!(level instanceof ServerLevel serverLevel) || !(container instanceof ServerSubLevelContainer serverContainer)) {
            return;
        }

        levels.put(serverLevel.dimension(), serverLevel);
        constraints.registerLevel(serverLevel);
        constraintTopology.registerLevel(serverLevel);
        // The loaded-body snapshot is taken before the container check. A repeat call for the same
        // container therefore still refreshes the loaded set, even though it adds nothing else.
        snapshotLoadedBodies(serverLevel.dimension(), activeBodyIds(serverLevel, serverContainer));
        ServerSubLevelContainer previous = observedContainers.put(serverLevel.dimension(), serverContainer);
        // This is an identity comparison. The same container object skips both the observer and
        // onLevelReady, while a different container for the dimension gets both.
        if (previous == serverContainer) {
            return;
        }
        serverContainer.addObserver(new ConstraintObserver(serverLevel));
        constraints.onLevelReady(serverLevel);
    }

    /**
     * Runs before each physics step. Snapshots are published before BEFORE_CONTROLS so listeners
     * and controls read this step's state. Controls then run body by body, and AFTER_CONTROLS
     * follows with the same sequence. If the level has no container, the level is still
     * registered, but no sequence is consumed and nothing is dispatched.
     */
    private void prePhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        if (!(physicsSystem.getLevel() instanceof ServerLevel level)) {
            return;
        }

        levels.put(level.dimension(), level);
        constraints.registerLevel(level);
        constraintTopology.registerLevel(level);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        // The sublevels are fetched once so the publish, control and dispatch passes all see the
        // same set.
        List<ServerSubLevel> subLevels = activeSubLevels(container);
        Map<BodyId, ServerSubLevel> bodyMap = bodyMap(level, subLevels);
        long sequence = nextSequence(level.dimension());
        for (ServerSubLevel subLevel : subLevels) {
            BodyId bodyId = SableBodyIds.of(level, subLevel);
            BodyRuntime runtimeBody = runtime.body(bodyId);
            SableSnapshots.publishTo(runtimeBody, physicsSystem, subLevel);
        }
        dispatch(physicsSystem, PhysicsSubstepPhase.BEFORE_CONTROLS, timeStep, sequence, bodyMap);
        for (ServerSubLevel subLevel : subLevels) {
            BodyId bodyId = SableBodyIds.of(level, subLevel);
            BodyRuntime runtimeBody = runtime.body(bodyId);
            PhysicsBodyView selfView = runtimeBody.view();
            // Each body gets a fresh context, bound to its own sublevel and to the view read after
            // the publish above.
            runtimeBody.tickControls(new SablePhysicsStepContext(physicsSystem, this, runtime, subLevel, selfView, timeStep));
        }
        dispatch(physicsSystem, PhysicsSubstepPhase.AFTER_CONTROLS, timeStep, sequence, bodyMap);
    }

    /**
     * Runs after each physics step. The loaded set is replaced before constraint pruning and
     * draining, so the loaded check sees exactly the sublevels alive now. Snapshots are
     * republished so they carry the stepped state. Stale runtime bodies are collected into a list
     * first, so runtime.remove runs only after the stream over runtime.bodies() has finished.
     */
    private void postPhysicsTick(SubLevelPhysicsSystem physicsSystem, double timeStep) {
        if (!(physicsSystem.getLevel() instanceof ServerLevel level)) {
            return;
        }

        levels.put(level.dimension(), level);
        constraints.registerLevel(level);
        constraintTopology.registerLevel(level);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return;
        }
        List<ServerSubLevel> subLevels = activeSubLevels(container);
        Map<BodyId, ServerSubLevel> bodyMap = bodyMap(level, subLevels);
        Set<BodyId> alive = new HashSet<>(bodyMap.keySet());
        snapshotLoadedBodies(level.dimension(), alive);
        for (ServerSubLevel subLevel : subLevels) {
            BodyId bodyId = SableBodyIds.of(level, subLevel);
            SableSnapshots.publishTo(runtime.body(bodyId), physicsSystem, subLevel);
        }

        constraints.pruneInvalidHandles(level.dimension());
        constraints.drainPending(level, PENDING_REBUILD_BUDGET);
        constraintTopology.pruneInvalidHandles(level.dimension());

        // Drop runtime bodies of this dimension that no longer have a live sublevel.
        runtime.bodies().stream()
                .map(BodyRuntime::bodyId)
                .filter(bodyId -> bodyId.dimension().equals(level.dimension()))
                .filter(bodyId -> !bodyId.isGround())
                .filter(bodyId -> !alive.contains(bodyId))
                .toList()
                .forEach(runtime::remove);
        // Reuses the sequence from the matching pre-physics tick. The value is 0 only if no
        // pre-physics tick has issued one for this dimension yet, since the counter starts at 1.
        dispatch(physicsSystem, PhysicsSubstepPhase.AFTER_STEP, timeStep, currentSequences.getOrDefault(level.dimension(), 0L), bodyMap);
    }

    /**
     * Ground bodies always count as loaded. If a dimension has no snapshot yet, every other body
     * in it reports as not loaded.
     */
    private boolean isBodyLoaded(BodyId bodyId) {
        if (bodyId.isGround()) {
            return true;
        }
        Set<BodyId> bodies = loadedBodies.get(bodyId.dimension());
        return bodies != null && bodies.contains(bodyId);
    }

    /**
     * Swaps in a fresh set instead of clearing the old one. The set is concurrent because
     * ConstraintObserver later adds and removes ids in it.
     */
    private void snapshotLoadedBodies(ResourceKey<Level> dimension, Set<BodyId> alive) {
        Set<BodyId> bodies = ConcurrentHashMap.newKeySet();
        bodies.addAll(alive);
        loadedBodies.put(dimension, bodies);
    }

    private Set<BodyId> activeBodyIds(ServerLevel level, SubLevelContainer container) {
        HashSet<BodyId> bodies = new HashSet<>();
        for (ServerSubLevel subLevel : activeSubLevels(container)) {
            bodies.add(SableBodyIds.of(level, subLevel));
        }
        return bodies;
    }

    /**
     * Keeps only server sublevels that are not yet flagged removed, in the container's order.
     */
    private static List<ServerSubLevel> activeSubLevels(SubLevelContainer container) {
        return container.getAllSubLevels().stream()
                .filter(ServerSubLevel.class::isInstance)
                .map(ServerSubLevel.class::cast)
                .filter(subLevel -> !subLevel.isRemoved())
                .toList();
    }

    /**
     * The LinkedHashMap keeps container order, which SablePhysicsSubstepContext carries into its
     * bodies list. If two sublevels share a BodyId, only the later one is kept.
     */
    private Map<BodyId, ServerSubLevel> bodyMap(ServerLevel level, List<ServerSubLevel> subLevels) {
        Map<BodyId, ServerSubLevel> bodies = new LinkedHashMap<>();
        for (ServerSubLevel subLevel : subLevels) {
            bodies.put(SableBodyIds.of(level, subLevel), subLevel);
        }
        return bodies;
    }

    /**
     * Takes the next global number and records it as this dimension's current sequence. For
     * example, with the counter at 7 it returns 7, stores 7 and leaves 8 for the next call.
     */
    private long nextSequence(ResourceKey<Level> dimension) {
        long sequence = substepSequence.getAndIncrement();
        currentSequences.put(dimension, sequence);
        return sequence;
    }

    /**
     * Builds a new context for every dispatch, taking the dimension from the physics system's
     * level.
     */
    private void dispatch(
            SubLevelPhysicsSystem physicsSystem,
            PhysicsSubstepPhase phase,
            double timeStep,
            long sequence,
            Map<BodyId, ServerSubLevel> bodyMap
    ) {
        substepEvents.dispatch(new SablePhysicsSubstepContext(
                physicsSystem.getLevel().dimension(),
                physicsSystem.getPipeline(),
                runtime,
                constraintGraph,
                phase,
                timeStep,
                sequence,
                bodyMap
        ));
    }

    /**
     * Bound to one level; keeps loadedBodies, constraints and track redirects in step with
     * sublevels that Sable adds or removes.
     */
    private final class ConstraintObserver implements SubLevelObserver {
        private final ServerLevel level;

        private ConstraintObserver(ServerLevel level) {
            this.level = level;
        }

        /**
         * Sublevels already flagged removed are ignored. The id is added to the loaded set before
         * constraints are told, creating the dimension's set if it has none. This way isBodyLoaded
         * already reports it as loaded when onBodyAdded runs, and the dimension is then marked
         * dirty as a split.
         */
        public void onSubLevelAdded(SubLevel subLevel) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                return;
            }
            BodyId bodyId = SableBodyIds.of(level, serverSubLevel);
            loadedBodies.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).add(bodyId);
            constraints.onBodyAdded(level, bodyId);
            PhysicsTrackRedirectHooks.markDimensionDirty(bodyId, RedirectKind.SPLIT);
        }

        /**
         * Handles every server sublevel regardless of its removed flag. The id leaves the loaded
         * set before constraints are told. The redirect kind is MERGE only for
         * SubLevelRemovalReason.REMOVED and UNKNOWN for every other reason.
         */
        public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
                return;
            }
            BodyId bodyId = SableBodyIds.of(level, serverSubLevel);
            loadedBodies.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).remove(bodyId);
            constraints.onBodyRemoved(level, bodyId, reason);
            PhysicsTrackRedirectHooks.markDimensionDirty(
                    bodyId,
                    reason == SubLevelRemovalReason.REMOVED
                            ? RedirectKind.MERGE
                            : RedirectKind.UNKNOWN
            );
        }
    }
}
