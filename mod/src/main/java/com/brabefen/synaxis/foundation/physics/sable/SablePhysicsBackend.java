/*
 * Connects Sable's server sub-level physics to the mod's physics runtime, constraint, no-contact
 * and attachment services and its event buses. Per dimension it keeps the server level, the
 * observed container, the set of loaded body ids and the latest substep sequence; ticks refresh
 * these, and a stopped server clears them. Each physics tick runs in two halves: pre-tick
 * publishes snapshots and runs body controls between BEFORE_CONTROLS and AFTER_CONTROLS
 * dispatches, and post-tick prunes and rebuilds constraints, drops dead bodies, flushes
 * attachments and dispatches AFTER_STEP. One observer per container forwards sub-level additions
 * and removals to every service.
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
import com.brabefen.synaxis.foundation.physics.attachment.BodyAttachmentAccess;
import com.brabefen.synaxis.foundation.physics.chunk.BodyChunkAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintExecutionMode;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintGraphAccess;
import com.brabefen.synaxis.foundation.physics.constraint.graph.ConstraintRuntime;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEvents;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.synaxis.foundation.physics.editor.PhysicsEditorAccess;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleEventBus;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleEvents;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEventBus;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepEvents;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;
import com.brabefen.synaxis.foundation.physics.nocontact.NoContactAccess;
import com.brabefen.synaxis.foundation.physics.redirect.RedirectKind;
import com.brabefen.synaxis.foundation.physics.sable.attachment.SableBodyAttachmentAccess;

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
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public final class SablePhysicsBackend extends SableBodyLookup implements PhysicsBackend {
    /**
     * Passed to constraints.drainPending in each post-physics tick as its per-call budget.
     */
    private static final int PENDING_REBUILD_BUDGET = 16;
    private final SableSpatialQueries spatialQueries;
    private final SablePhysicsEditorAccess editor;
    private final SableAssemblyAccess assembly = new SableAssemblyAccess();
    private final ConstraintRuntime constraintRuntime = new ConstraintRuntime();
    private final SableConstraintTopologyPublisher constraintTopology = new SableConstraintTopologyPublisher();
    private final SablePhysicsSessionGuard sessionGuard = new SablePhysicsSessionGuard();
    /**
     * Java runs field initializers in textual order, so constraintRuntime, constraintTopology and
     * sessionGuard must stay declared above this line or they would be passed as null; the same
     * holds for the fields that take constraints below.
     */
    private final SableConstraintAccess constraints = new SableConstraintAccess(this, constraintRuntime, constraintTopology, sessionGuard);
    private final ConstraintGraphAccess constraintGraph = new SableConstraintGraphAccess(constraintRuntime, constraints);
    private final SableBodyChunkAccess bodyChunks = new SableBodyChunkAccess(this);
    private final SableNoContactAccess noContacts = new SableNoContactAccess(constraints, constraintRuntime, bodyChunks);
    private final PhysicsBodyLifecycleEventBus bodyLifecycleEvents = new PhysicsBodyLifecycleEventBus();
    private final PhysicsSubstepEventBus substepEvents = new PhysicsSubstepEventBus();
    /**
     * The method reference only captures this, so it reads loadedBodies when called, even though
     * that field is initialized later.
     */
    private final SableBodyAttachmentAccess attachments = new SableBodyAttachmentAccess(this::isBodyLoaded);
    /**
     * One counter shared by all dimensions, so no two ticks in any dimension get the same
     * sequence; it starts at 1, leaving 0 as the fallback that postPhysicsTick uses when no
     * sequence was recorded.
     */
    private final AtomicLong substepSequence = new AtomicLong(1L);
    /**
     * Lets postPhysicsTick stamp AFTER_STEP with the sequence that prePhysicsTick gave the same
     * dimension's BEFORE_CONTROLS and AFTER_CONTROLS.
     */
    private final ConcurrentMap<ResourceKey<Level>, Long> currentSequences = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by snapshotLoadedBodies, then changed one id at a time by the observer
     * between snapshots; isBodyLoaded reads it.
     */
    private final ConcurrentMap<ResourceKey<Level>, Set<BodyId>> loadedBodies = new ConcurrentHashMap<>();
    private final ConcurrentMap<ResourceKey<Level>, ServerLevel> levels = new ConcurrentHashMap<>();
    private final ConcurrentMap<ResourceKey<Level>, ServerSubLevelContainer> observedContainers = new ConcurrentHashMap<>();
    /**
     * Only stops register from subscribing its listeners twice.
     */
    private boolean registered;

    public SablePhysicsBackend(PhysicsRuntime runtime) {
        super(runtime);
        this.spatialQueries = new SableSpatialQueries(runtime);
        this.editor = new SablePhysicsEditorAccess(this, runtime);
        // The constraint runtime asks the same question as the attachments, so both agree on which
        // bodies are loaded.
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

    public PhysicsEditorAccess editor() {
        return editor;
    }

    public ConstraintGraphAccess constraintGraph() {
        return constraintGraph;
    }

    public NoContactAccess noContacts() {
        return noContacts;
    }

    @Override
    public BodyChunkAccess bodyChunks() {
        return bodyChunks;
    }

    public ConstraintTopologyView constraintTopology() {
        return constraintTopology;
    }

    public ConstraintTopologyEvents constraintTopologyEvents() {
        return constraintTopology.events();
    }

    public PhysicsBodyLifecycleEvents bodyLifecycleEvents() {
        return bodyLifecycleEvents;
    }

    public PhysicsSubstepEvents substepEvents() {
        return substepEvents;
    }

    @Override
    public BodyAttachmentAccess attachments() {
        return attachments;
    }

    /**
     * Does nothing when the body is ground, its dimension has no known level or observed
     * container, or no server sub-level matches the id; levels is only filled once a container is
     * ready or a tick has run.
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
        // The wake-up goes through the container's own physics pipeline, since the sub-level alone
        // does not carry it here.
        serverSubLevel(level, bodyId).ifPresent(subLevel -> container.physicsSystem().getPipeline().wakeUp(subLevel));
    }

    /**
     * Subscribes the three Sable callbacks and the server lifecycle listeners: sessions open
     * before start, close and flush while stopping, and state is wiped once stopped.
     */
    @Override
    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        SableEventPlatform.INSTANCE.onSubLevelContainerReady(this::onSubLevelContainerReady);
        SableEventPlatform.INSTANCE.onPhysicsTick(this::prePhysicsTick);
        SableEventPlatform.INSTANCE.onPostPhysicsTick(this::postPhysicsTick);
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, event -> sessionGuard.beginSession());
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> clearSessionState());
        Synaxis.LOGGER.info("Synaxis Sable physics backend registered");
    }

    /**
     * Native handles go inactive before the server tears its levels down; dirty attachments are
     * written while the levels still exist.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        sessionGuard.closeSession();
        attachments.flushAllDirty(event.getServer());
    }

    /**
     * Runs on ServerStoppedEvent, after onServerStopping has flushed attachments, so each service
     * and all four maps start the next session empty.
     */
    private void clearSessionState() {
        constraints.clearSessionState();
        constraintTopology.clearSessionState();
        noContacts.clearSessionState();
        attachments.clearSessionState();
        levels.clear();
        observedContainers.clear();
        loadedBodies.clear();
        currentSequences.clear();
    }

    /**
     * Client levels and non-server containers are ignored. The body snapshot is taken before the
     * observer goes on, so bodies that already exist count as loaded.
     */
    private void onSubLevelContainerReady(Level level, SubLevelContainer container) {
        if (!(level instanceof ServerLevel serverLevel) || !(container instanceof ServerSubLevelContainer serverContainer)) {
            return;
        }
        levels.put(serverLevel.dimension(), serverLevel);
        constraints.registerLevel(serverLevel);
        constraintTopology.registerLevel(serverLevel);
        snapshotLoadedBodies(serverLevel.dimension(), activeBodyIds(serverLevel, serverContainer));
        // put returns the previous container for the dimension; when the same container reports
        // ready again, the early return keeps a second observer from being attached and the
        // level-ready work from repeating.
        ServerSubLevelContainer previous = observedContainers.put(serverLevel.dimension(), serverContainer);
        if (previous == serverContainer) {
            return;
        }
        serverContainer.addObserver(new ConstraintObserver(serverLevel));
        constraints.onLevelReady(serverLevel);
        noContacts.onLevelReady(serverLevel);
    }

    /**
     * Listeners and controls only run for server levels; the level is still registered even if no
     * container is found.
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
        // Snapshots for every active body are published before BEFORE_CONTROLS, so listeners and
        // controls read this tick's state rather than the last one's.
        List<ServerSubLevel> subLevels = activeSubLevels(container);
        Map<BodyId, ServerSubLevel> bodyMap = bodyMap(level, subLevels);
        // One sequence per tick is drawn here and shared by both dispatches below.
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
                // Each body's controls get constraint access in IMMEDIATE_SUBSTEP mode, along with
                // its own view and the tick's time step.
                runtimeBody.tickControls(new SablePhysicsStepContext(physicsSystem, this, runtime, subLevel, selfView,
                        new SableSubstepConstraintAccess(constraints, level, ConstraintExecutionMode.IMMEDIATE_SUBSTEP), timeStep));
            }
            dispatch(physicsSystem, PhysicsSubstepPhase.AFTER_CONTROLS, timeStep, sequence, bodyMap);
    }

    /**
     * Runs after the step, so the alive set and snapshots reflect the bodies the step left behind.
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
        // Replaces the loaded set before any constraint or attachment work, so isBodyLoaded gives
        // this tick's answer; e.g. a body gone since the last tick is reported unloaded from here
        // on.
        snapshotLoadedBodies(level.dimension(), alive);
        for (ServerSubLevel subLevel : subLevels) {
            BodyId bodyId = SableBodyIds.of(level, subLevel);
            SableSnapshots.publishTo(runtime.body(bodyId), physicsSystem, subLevel);
        }
        // Invalid handles are pruned before pending work is drained, and no-contact state is
        // refreshed after the rebuild.
        constraints.pruneInvalidHandles(level.dimension());
        constraints.drainPending(level, PENDING_REBUILD_BUDGET);
        noContacts.onLevelReady(level);
        constraintTopology.pruneInvalidHandles(level.dimension());
        // Every runtime body in this dimension that is not ground and has no live sub-level is
        // dropped and its attachments unloaded; toList collects the ids first, so runtime.remove
        // is not called while runtime.bodies() is still being streamed.
        runtime.bodies().stream()
                .map(BodyRuntime::bodyId)
                .filter(bodyId -> bodyId.dimension().equals(level.dimension()))
                .filter(bodyId -> !bodyId.isGround())
                .filter(bodyId -> !alive.contains(bodyId))
                .toList()
                .forEach(bodyId -> {
                    runtime.remove(bodyId);
                    attachments.onBodyUnloaded(level, bodyId);
                });
        // Dirty attachments are written after dead bodies are unloaded, and AFTER_STEP is
        // dispatched last, once all bookkeeping is done.
        attachments.flushDirty(level);
        dispatch(physicsSystem, PhysicsSubstepPhase.AFTER_STEP, timeStep,
            currentSequences.getOrDefault(level.dimension(), 0L), bodyMap);
    }

    /**
     * Ground is always loaded; a dimension with no snapshot yet reports every body as unloaded.
     */
    private boolean isBodyLoaded(BodyId bodyId) {
        if (bodyId.isGround()) {
            return true;
        }
        Set<BodyId> bodies = loadedBodies.get(bodyId.dimension());
        return bodies != null && bodies.contains(bodyId);
    }

    /**
     * The alive set is copied into a new concurrent key set, so the caller's HashSet is never
     * shared and the observer can add and remove ids later.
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
     * Keeps only server sub-levels that are not flagged removed, in container order.
     */
    private static List<ServerSubLevel> activeSubLevels(SubLevelContainer container) {
        return container.getAllSubLevels().stream()
                .filter(ServerSubLevel.class::isInstance)
                .map(ServerSubLevel.class::cast)
                .filter(subLevel -> !subLevel.isRemoved())
                .toList();
    }

    /**
     * LinkedHashMap keeps the container's order for listeners; if two sub-levels mapped to one id,
     * the later one would win.
     */
    private Map<BodyId, ServerSubLevel> bodyMap(ServerLevel level, List<ServerSubLevel> subLevels) {
        Map<BodyId, ServerSubLevel> bodies = new LinkedHashMap<>();
        for (ServerSubLevel subLevel : subLevels) {
            bodies.put(SableBodyIds.of(level, subLevel), subLevel);
        }
        return bodies;
    }

    /**
     * Example: a tick in one dimension draws 1 and a tick in another draws 2; the first
     * dimension's next tick draws 3, and each dimension keeps only its latest value.
     */
    private long nextSequence(ResourceKey<Level> dimension) {
        long sequence = substepSequence.getAndIncrement();
        currentSequences.put(dimension, sequence);
        return sequence;
    }

    private void dispatchBodyLifecycle(ServerLevel level, BodyId bodyId, PhysicsBodyLifecycleReason reason) {
        bodyLifecycleEvents.dispatch(new PhysicsBodyLifecycleContext(level, bodyId, reason));
    }

    /**
     * The phase picks the constraint mode: phases that can apply forces get IMMEDIATE_SUBSTEP
     * access, the rest get READ_ONLY.
     */
    private void dispatch(SubLevelPhysicsSystem physicsSystem,
                          PhysicsSubstepPhase phase,
                          double timeStep,
                          long sequence,
                          Map<BodyId, ServerSubLevel> bodyMap) {
        substepEvents.dispatch(new SablePhysicsSubstepContext(
                physicsSystem.getLevel().dimension(),
                physicsSystem.getPipeline(),
                runtime,
                new SableSubstepConstraintAccess(constraints, physicsSystem.getLevel(),
                        phase.canApplyForces()
                                ? ConstraintExecutionMode.IMMEDIATE_SUBSTEP
                                : ConstraintExecutionMode.READ_ONLY),
                constraintGraph,
                phase,
                timeStep,
                sequence,
                bodyMap));
    }

    /**
     * Bound to one server level, so every body id it builds belongs to that level's dimension.
     */
    private final class ConstraintObserver implements SubLevelObserver {
        private final ServerLevel level;

        private ConstraintObserver(ServerLevel level) {
            this.level = level;
        }

        /**
         * Sub-levels already flagged removed are ignored. The id joins the loaded set first, and
         * the initial snapshot is published before attachments, lifecycle listeners and
         * constraints run, so they see a loaded body with state.
         */
        public void onSubLevelAdded(SubLevel subLevel) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
                return;
            }
            BodyId bodyId = SableBodyIds.of(level, serverSubLevel);
            // computeIfAbsent covers a dimension with no snapshot yet.
            loadedBodies.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).add(bodyId);
            SableSnapshots.publishInitialTo(runtime.body(bodyId), serverSubLevel);
            attachments.onBodyAdded(level, bodyId);
            dispatchBodyLifecycle(level, bodyId, PhysicsBodyLifecycleReason.ADDED);
            constraints.onBodyAdded(level, bodyId);
            // A newly added body marks redirects for its dimension dirty as a SPLIT.
            PhysicsTrackRedirectHooks.markDimensionDirty(bodyId, RedirectKind.SPLIT);
        }

        /**
         * Unlike additions, sub-levels already flagged removed are still handled. The id leaves
         * the loaded set before any listener runs, so each one sees the body unloaded.
         */
        public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
            if (!(subLevel instanceof ServerSubLevel serverSubLevel)) {
                return;
            }
            BodyId bodyId = SableBodyIds.of(level, serverSubLevel);
            loadedBodies.computeIfAbsent(level.dimension(), ignored -> ConcurrentHashMap.newKeySet()).remove(bodyId);
            // Only SubLevelRemovalReason.REMOVED counts as removal; every other reason is reported
            // as UNLOADED.
            dispatchBodyLifecycle(level, bodyId, reason == SubLevelRemovalReason.REMOVED
                    ? PhysicsBodyLifecycleReason.REMOVED
                    : PhysicsBodyLifecycleReason.UNLOADED);
            constraints.onBodyRemoved(level, bodyId, reason);
            // Removal and unload are handled apart here: attachments get onBodyRemoved or
            // onBodyUnloaded, no-contact state is only dropped on REMOVED, and redirects are
            // marked MERGE on removal and UNKNOWN on any other reason.
            if (reason == SubLevelRemovalReason.REMOVED) {
                attachments.onBodyRemoved(level, bodyId);
            } else {
                attachments.onBodyUnloaded(level, bodyId);
            }
            if (reason == SubLevelRemovalReason.REMOVED) {
                noContacts.onBodyRemoved(level, bodyId);
            }
            PhysicsTrackRedirectHooks.markDimensionDirty(bodyId, reason == SubLevelRemovalReason.REMOVED
                    ? RedirectKind.MERGE
                    : RedirectKind.UNKNOWN);
        }
    }
}
