/*
 * Tracks block positions that owner sessions bind in named slots, and tells each session's
 * listener when those positions are remapped by sub-level assembly or when the physics body under
 * them changes. Bindings are indexed by position and by dimension, and all session and index state
 * is guarded by this object's monitor, while listeners are called outside it. An assembly move
 * sends BEFORE_REDIRECT before the move; the matching after call then applies the plan, sends
 * AFTER_REDIRECT and queues an AFTER_STABLE copy for the next post-tick. Dimensions marked dirty
 * are rescanned on each post-tick once register has added the tick listener.
 */
package com.brabefen.synaxis.foundation.physics;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.physics.constraint.ConstraintAccess;
import com.brabefen.synaxis.foundation.physics.redirect.OwnerRedirectContext;
import com.brabefen.synaxis.foundation.physics.redirect.OwnerTrackSession;
import com.brabefen.synaxis.foundation.physics.redirect.PhysicsRedirectListener;
import com.brabefen.synaxis.foundation.physics.redirect.PhysicsTrackRedirects;
import com.brabefen.synaxis.foundation.physics.redirect.RedirectKind;
import com.brabefen.synaxis.foundation.physics.redirect.RedirectPhase;
import com.brabefen.synaxis.foundation.physics.redirect.TrackDelta;
import com.brabefen.synaxis.foundation.physics.redirect.TrackPolicy;
import com.brabefen.synaxis.foundation.physics.redirect.TrackSlot;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PhysicsTrackRedirectBus implements PhysicsTrackRedirects {

    private final PhysicsBodyLookup bodyLookup;
    private final PhysicsReadPort physics;
    private final ConstraintAccess constraints;
    /**
     * Starts at 1. Each assembly batch that has plans, and each flushed dimension that still has
     * bindings, takes the next value, so all dispatches from one event share an epoch; placeholder
     * batches use 0.
     */
    private final AtomicLong topologyEpoch = new AtomicLong(1L);
    /**
     * Identity-based, so sessions are told apart by reference; when it is empty,
     * beforeAssemblyMove skips all remap work.
     */
    private final Set<OwnerTrackSessionImpl> sessions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Reverse index from a binding's currentPos to its bindings, used to find bindings hit by
     * assembled blocks. index and deindex keep it in step, and sets that become empty are removed.
     */
    private final Map<WorldBlockPos, LinkedHashSet<TrackBindingState>> bindingsByPos = new LinkedHashMap<>();
    /**
     * Same bindings grouped by the dimension of currentPos, used when a dirty dimension is
     * flushed.
     */
    private final Map<ResourceKey<Level>, LinkedHashSet<TrackBindingState>> bindingsByDimension = new LinkedHashMap<>();
    /**
     * Kinds for one dimension are combined with mergeKinds and drained on the next post-tick.
     */
    private final Map<ResourceKey<Level>, RedirectKind> dirtyDimensions = new LinkedHashMap<>();
    /**
     * AFTER_STABLE copies of AFTER_REDIRECT dispatches, delivered on the next post-tick after they
     * were queued.
     */
    private final ArrayDeque<PendingDispatch> pendingStable = new ArrayDeque<>();
    /**
     * Per-thread stack so nested before/after pairs on one thread match in LIFO order.
     * beforeAssemblyMove pushes exactly one entry on every path, a placeholder if nothing matched,
     * so the pop in afterAssemblyMove stays aligned.
     */
    private final ThreadLocal<ArrayDeque<AssemblyBatch>> assemblyBatches = ThreadLocal.withInitial(ArrayDeque::new);
    private boolean registered;

    public PhysicsTrackRedirectBus(PhysicsBodyLookup bodyLookup, PhysicsReadPort physics, ConstraintAccess constraints) {
        this.bodyLookup = Objects.requireNonNull(bodyLookup, "bodyLookup");
        this.physics = Objects.requireNonNull(physics, "physics");
        this.constraints = Objects.requireNonNull(constraints, "constraints");
    }

    /**
     * Calling this again is a no-op, so the tick listener is added only once.
     */
    public void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(this::onServerTickPost);
    }

    @Override
    public OwnerTrackSession open(WorldBlockPos ownerPos, PhysicsRedirectListener listener) {
        Objects.requireNonNull(ownerPos, "ownerPos");
        Objects.requireNonNull(listener, "listener");
        synchronized (this) {
            OwnerTrackSessionImpl session = new OwnerTrackSessionImpl(this, ownerPos, listener);
            sessions.add(session);
            return session;
        }
    }

    /**
     * Plans the remap under the lock but changes no binding. It sends BEFORE_REDIRECT with
     * afterStateResolved false, and with each delta's after body equal to its before body, because
     * the body at the target is not known until the blocks have moved.
     */
    public void beforeAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ) {
        List<PendingDispatch> dispatches;
        synchronized (this) {
            // With no sessions the remap is not computed, but a placeholder is still pushed so the
            // matching after call pops the right entry.
            if (sessions.isEmpty()) {
                assemblyBatches.get().push(new AssemblyBatch(0L, originLevel, List.of()));
                return;
            }
            transform.getLevel();
            AssemblyBatch batch = buildAssemblyBatch(originLevel, transform, blocks);
            // Null means no block was given or no live binding sat on a moved block.
            if (batch == null) {
                assemblyBatches.get().push(new AssemblyBatch(0L, originLevel, List.of()));
                return;
            }
            assemblyBatches.get().push(batch);
            dispatches = buildDispatches(
                    batch.epoch(),
                    originLevel,
                    RedirectPhase.BEFORE_REDIRECT,
                    RedirectKind.ASSEMBLY_REMAP,
                    false,
                    batch.plans(),
                    false
            );
        }
        // Listeners run outside the monitor, so other threads are not held while listener code
        // runs. Sessions closed in the meantime are skipped by dispatch.
        dispatch(dispatches);
    }

    /**
     * Works from the batch pushed by the matching before call on this thread, not from its own
     * arguments. The batch's plans are applied and their bodies are resolved now that the blocks
     * have moved.
     */
    public void afterAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ) {
        List<PendingDispatch> dispatches;
        synchronized (this) {
            ArrayDeque<AssemblyBatch> stack = assemblyBatches.get();
            // An after call with no earlier before call on this thread does nothing.
            if (stack.isEmpty()) {
                return;
            }
            AssemblyBatch batch = stack.pop();
            // A placeholder batch has no plans, so applyResolvedPlans returns no dispatches.
            dispatches = applyAssemblyBatch(batch);
        }
        dispatch(dispatches);
    }

    /**
     * Only records the mark. The rescan runs on the next post-tick, so several marks for one
     * dimension within a tick lead to one scan.
     */
    public void markDimensionDirty(ResourceKey<Level> dimension, RedirectKind kind) {
        if (dimension == null) {
            return;
        }
        synchronized (this) {
            dirtyDimensions.merge(dimension, kind == null ? RedirectKind.UNKNOWN : kind, PhysicsTrackRedirectBus::mergeKinds);
        }
    }

    /**
     * The stable queue is copied before the flush, and the flush adds new AFTER_STABLE copies, so
     * copies made in this tick are delivered on the next one. Older stable notices are sent before
     * this tick's redirects.
     */
    private void onServerTickPost(ServerTickEvent.Post event) {
        List<PendingDispatch> stableDispatches;
        List<PendingDispatch> redirectDispatches;
        synchronized (this) {
            stableDispatches = new ArrayList<>(pendingStable);
            pendingStable.clear();
            redirectDispatches = flushDirtyDimensions(event.getServer());
        }
        dispatch(stableDispatches);
        dispatch(redirectDispatches);
    }

    /**
     * Runs under the bus lock. For each dirty dimension that is loaded and has bindings, it
     * re-resolves the body at each live binding's unchanged position and plans a redirect only
     * where the body differs. Both the BEFORE and AFTER dispatches use the resolved after state.
     */
    private List<PendingDispatch> flushDirtyDimensions(MinecraftServer server) {
        if (dirtyDimensions.isEmpty()) {
            return List.of();
        }

        List<PendingDispatch> dispatches = new ArrayList<>();
        Map<ResourceKey<Level>, RedirectKind> pending = new LinkedHashMap<>(dirtyDimensions);
        // Marks are cleared whether or not their dimension is handled below, so a dimension that
        // is not loaded, or has no bindings, is dropped rather than kept for later.
        dirtyDimensions.clear();
        for (Map.Entry<ResourceKey<Level>, RedirectKind> entry : pending.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            if (level == null) {
                continue;
            }
            LinkedHashSet<TrackBindingState> bindings = bindingsByDimension.get(entry.getKey());
            if (bindings == null || bindings.isEmpty()) {
                continue;
            }
            // The epoch is used up even if no binding turns out to have changed.
            long epoch = topologyEpoch.getAndIncrement();
            List<RedirectPlan> plans = new ArrayList<>();
            for (TrackBindingState binding : List.copyOf(bindings)) {
                // This is the staleness test used throughout: skip if the session is closed, or if
                // the slot now maps to a different state object because it was rebound or unbound.
                if (!binding.session.active || binding.session.bindings.get(binding.slot) != binding) {
                    continue;
                }
                Optional<BodyId> afterBody = resolveBody(binding.currentPos);
                // Optional equality means a binding with no body before and none now counts as
                // unchanged and is skipped.
                if (binding.currentBody.equals(afterBody)) {
                    continue;
                }
                plans.add(new RedirectPlan(
                        binding.session,
                        binding,
                        binding.currentPos,
                        binding.currentPos,
                        binding.currentBody,
                        afterBody
                ));
            }
            if (plans.isEmpty()) {
                continue;
            }
            // BEFORE is built before applyResolvedPlans moves the bindings, so its ownerBefore is
            // still the session's current owner position.
            dispatches.addAll(buildDispatches(epoch, level, RedirectPhase.BEFORE_REDIRECT, entry.getValue(), true, plans, true));
            dispatches.addAll(applyResolvedPlans(epoch, level, entry.getValue(), plans));
        }
        return dispatches;
    }

    /**
     * Maps each origin block to its transformed position in the level the transform reports. Each
     * live binding on a moved block yields one plan, and the seen set ensures no binding yields
     * two. Bodies stay as they are here and are resolved in applyAssemblyBatch.
     */
    private AssemblyBatch buildAssemblyBatch(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ) {
        ServerLevel resultingLevel = transform.getLevel();
        Map<WorldBlockPos, WorldBlockPos> remaps = new LinkedHashMap<>();
        for (BlockPos block : blocks) {
            WorldBlockPos before = WorldBlockPos.of(originLevel, block);
            WorldBlockPos after = WorldBlockPos.of(resultingLevel, transform.apply(block));
            remaps.put(before, after);
        }
        // Repeated blocks collapse into one map entry. With no blocks there is no batch.
        if (remaps.isEmpty()) {
            return null;
        }

        List<RedirectPlan> plans = new ArrayList<>();
        Set<TrackBindingState> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<WorldBlockPos, WorldBlockPos> entry : remaps.entrySet()) {
            LinkedHashSet<TrackBindingState> bindings = bindingsByPos.get(entry.getKey());
            if (bindings == null || bindings.isEmpty()) {
                continue;
            }
            for (TrackBindingState binding : List.copyOf(bindings)) {
                if (!seen.add(binding) || !binding.session.active || binding.session.bindings.get(binding.slot) != binding) {
                    continue;
                }
                // For example, a FOLLOW_REMAP binding at a block that the transform sends to a new
                // position in the resulting level gets that position as afterPos. A binding with
                // any other policy keeps afterPos equal to beforePos.
                WorldBlockPos target = binding.policy == TrackPolicy.FOLLOW_REMAP ? entry.getValue() : binding.currentPos;
                plans.add(new RedirectPlan(
                        binding.session,
                        binding,
                        binding.currentPos,
                        target,
                        binding.currentBody,
                        binding.currentBody
                ));
            }
        }
        if (plans.isEmpty()) {
            return null;
        }
        // The batch stores the resulting level, and that level is passed to the AFTER dispatches;
        // the BEFORE dispatch used the origin level.
        return new AssemblyBatch(topologyEpoch.getAndIncrement(), resultingLevel, plans);
    }

    /**
     * Liveness is checked again because listeners ran, and bindings may have been changed, since
     * the batch was built. The after body comes from a fresh lookup at afterPos.
     */
    private List<PendingDispatch> applyAssemblyBatch(AssemblyBatch batch) {
        List<RedirectPlan> resolvedPlans = new ArrayList<>(batch.plans().size());
        for (RedirectPlan plan : batch.plans()) {
            TrackBindingState binding = plan.binding();
            if (!binding.session.active || binding.session.bindings.get(binding.slot) != binding) {
                continue;
            }
            resolvedPlans.add(new RedirectPlan(
                    plan.session(),
                    binding,
                    plan.beforePos(),
                    plan.afterPos(),
                    plan.beforeBody(),
                    resolveBody(plan.afterPos())
            ));
        }
        return applyResolvedPlans(batch.epoch(), batch.level(), RedirectKind.ASSEMBLY_REMAP, resolvedPlans);
    }

    /**
     * AFTER_REDIRECT dispatches are built before any binding moves, so their ownerBefore is the
     * old owner position. Each live binding is then moved in both indexes, SELF bindings also move
     * the session owner, and AFTER_STABLE copies are queued.
     */
    private List<PendingDispatch> applyResolvedPlans(
            long epoch,
            ServerLevel level,
            RedirectKind kind,
            List<RedirectPlan> plans
    ) {
        if (plans.isEmpty()) {
            return List.of();
        }
        List<PendingDispatch> afterDispatches = buildDispatches(epoch, level, RedirectPhase.AFTER_REDIRECT, kind, true, plans, true);
        for (RedirectPlan plan : plans) {
            TrackBindingState binding = plan.binding();
            if (!binding.session.active || binding.session.bindings.get(binding.slot) != binding) {
                continue;
            }
            // deindex must run while currentPos still holds the old value, because index keys come
            // from it; otherwise the old entries would remain.
            deindex(binding);
            binding.currentPos = plan.afterPos();
            binding.currentBody = plan.afterBody();
            index(binding);
            if (TrackSlot.SELF.equals(binding.slot)) {
                binding.session.currentOwnerPos = plan.afterPos();
            }
        }
        for (PendingDispatch dispatch : afterDispatches) {
            // withPhase also sets afterStateResolved to true, so stable notices copied from a
            // BEFORE-style context still report a resolved state.
            pendingStable.add(dispatch.withPhase(RedirectPhase.AFTER_STABLE));
        }
        return afterDispatches;
    }

    /**
     * Groups deltas by session in plan order and builds one dispatch per session. For example, if
     * a session's SELF and one other slot are both remapped, it gets one context with two deltas
     * and ownerAfter taken from the SELF delta; with no SELF delta, ownerAfter equals ownerBefore
     * and ownerMoved is false.
     */
    private List<PendingDispatch> buildDispatches(
            long epoch,
            ServerLevel level,
            RedirectPhase phase,
            RedirectKind kind,
            boolean afterStateResolved,
            List<RedirectPlan> plans,
            boolean useResolvedAfterBody
    ) {
        Map<OwnerTrackSessionImpl, List<TrackDelta>> grouped = new LinkedHashMap<>();
        for (RedirectPlan plan : plans) {
            if (!plan.session().active) {
                continue;
            }
            // If useResolvedAfterBody is false, the delta reports the before body as its after
            // body.
            TrackDelta delta = new TrackDelta(
                    plan.binding().slot,
                    plan.beforePos(),
                    plan.afterPos(),
                    plan.beforeBody(),
                    useResolvedAfterBody ? plan.afterBody() : plan.beforeBody()
            );
            grouped.computeIfAbsent(plan.session(), ignored -> new ArrayList<>()).add(delta);
        }

        List<PendingDispatch> dispatches = new ArrayList<>(grouped.size());
        for (Map.Entry<OwnerTrackSessionImpl, List<TrackDelta>> entry : grouped.entrySet()) {
            OwnerTrackSessionImpl session = entry.getKey();
            if (!session.active) {
                continue;
            }
            List<TrackDelta> deltas = List.copyOf(entry.getValue());
            TrackDelta selfDelta = deltas.stream()
                    .filter(delta -> TrackSlot.SELF.equals(delta.slot()))
                    .findFirst()
                    .orElse(null);
            // Read from the session at build time, so callers build dispatches before
            // applyResolvedPlans changes currentOwnerPos.
            WorldBlockPos ownerBefore = session.currentOwnerPos;
            WorldBlockPos ownerAfter = selfDelta == null ? ownerBefore : selfDelta.afterPos();
            OwnerRedirectContextSnapshot context = new OwnerRedirectContextSnapshot(
                    level,
                    phase,
                    kind,
                    epoch,
                    afterStateResolved,
                    ownerBefore,
                    ownerAfter,
                    deltas,
                    physics,
                    constraints
            );
            dispatches.add(new PendingDispatch(session, context));
        }
        return dispatches;
    }

    /**
     * Null arguments throw before the lock is taken, and an inactive session is a no-op. Any
     * binding already in the slot is taken out of the indexes and replaced. The body is resolved
     * straight away, and a SELF binding also sets the owner position.
     */
    private void bind(
            OwnerTrackSessionImpl session,
            TrackSlot slot,
            WorldBlockPos pos,
            TrackPolicy policy
    ) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(policy, "policy");
        synchronized (this) {
            if (!session.active) {
                return;
            }
            // Because the slot now maps to a new state object, plans already built for the old one
            // fail the staleness test and are skipped.
            TrackBindingState existing = session.bindings.remove(slot);
            if (existing != null) {
                deindex(existing);
            }
            TrackBindingState binding = new TrackBindingState(session, slot, policy, pos, resolveBody(pos));
            session.bindings.put(slot, binding);
            if (TrackSlot.SELF.equals(slot)) {
                session.currentOwnerPos = pos;
            }
            index(binding);
        }
    }

    /**
     * Unbinding a slot with no binding is a no-op. This does not check whether the session is
     * still active.
     */
    private void unbind(OwnerTrackSessionImpl session, TrackSlot slot) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(slot, "slot");
        synchronized (this) {
            TrackBindingState binding = session.bindings.remove(slot);
            if (binding != null) {
                deindex(binding);
            }
        }
    }

    /**
     * Repeat calls do nothing. The session is marked inactive before its bindings are removed, so
     * plans and dispatches already built for it are skipped later.
     */
    private void close(OwnerTrackSessionImpl session) {
        Objects.requireNonNull(session, "session");
        synchronized (this) {
            if (!session.active) {
                return;
            }
            session.active = false;
            sessions.remove(session);
            for (TrackBindingState binding : session.bindings.values()) {
                deindex(binding);
            }
            session.bindings.clear();
        }
    }

    private void index(TrackBindingState binding) {
        // Both indexes use LinkedHashSet, so bindings at one key are visited in the order they
        // were indexed.
        bindingsByPos.computeIfAbsent(binding.currentPos, ignored -> new LinkedHashSet<>()).add(binding);
        bindingsByDimension.computeIfAbsent(binding.currentPos.dimension(), ignored -> new LinkedHashSet<>()).add(binding);
    }

    private void deindex(TrackBindingState binding) {
        removeIndex(bindingsByPos, binding.currentPos, binding);
        removeIndex(bindingsByDimension, binding.currentPos.dimension(), binding);
    }

    /**
     * A missing key is a no-op. A set that becomes empty is removed so that no empty entries stay
     * in the map.
     */
    private <K> void removeIndex(Map<K, LinkedHashSet<TrackBindingState>> index, K key, TrackBindingState binding) {
        LinkedHashSet<TrackBindingState> values = index.get(key);
        if (values == null) {
            return;
        }
        values.remove(binding);
        if (values.isEmpty()) {
            index.remove(key);
        }
    }

    /**
     * Empty when no server is running or the binding's dimension is not loaded; otherwise the body
     * lookup decides.
     */
    private Optional<BodyId> resolveBody(WorldBlockPos pos) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return Optional.empty();
        }
        ServerLevel level = server.getLevel(pos.dimension());
        if (level == null) {
            return Optional.empty();
        }
        return bodyLookup.bodyAt(level, pos.pos());
    }

    /**
     * Sessions closed since the dispatch was built are skipped. A RuntimeException from a listener
     * is logged and swallowed, so later listeners in the list still run.
     */
    private void dispatch(List<PendingDispatch> dispatches) {
        for (PendingDispatch dispatch : dispatches) {
            if (!dispatch.session().active) {
                continue;
            }
            try {
                dispatch.session().listener.onRedirect(dispatch.context());
            } catch (RuntimeException exception) {
                Synaxis.LOGGER.warn(
                        "Physics redirect listener failed for owner {} in phase {}",
                        dispatch.context().ownerAfter(),
                        dispatch.context().phase(),
                        exception
                );
            }
        }
    }

    /**
     * Equal kinds stay as they are and null counts as absent. For example, ASSEMBLY_REMAP merged
     * with ASSEMBLY_REMAP stays ASSEMBLY_REMAP, while ASSEMBLY_REMAP merged with any other kind
     * becomes UNKNOWN.
     */
    private static RedirectKind mergeKinds(RedirectKind left, RedirectKind right) {
        if (left == null) {
            return right == null ? RedirectKind.UNKNOWN : right;
        }
        if (right == null || left == right) {
            return left;
        }
        return RedirectKind.UNKNOWN;
    }

    /**
     * The handle given to callers. Every change it makes is passed to the bus so that it runs
     * under the bus lock, and the owner position is updated by SELF binds and by redirects.
     */
    private static final class OwnerTrackSessionImpl implements OwnerTrackSession {

        private final PhysicsTrackRedirectBus bus;
        private final PhysicsRedirectListener listener;
        /**
         * At most one state per slot. The exact state object stored here is what later checks
         * compare by reference to tell whether a plan is still current.
         */
        private final Map<TrackSlot, TrackBindingState> bindings = new LinkedHashMap<>();
        private WorldBlockPos currentOwnerPos;
        private boolean active = true;

        private OwnerTrackSessionImpl(PhysicsTrackRedirectBus bus, WorldBlockPos currentOwnerPos, PhysicsRedirectListener listener) {
            this.bus = bus;
            this.currentOwnerPos = currentOwnerPos;
            this.listener = listener;
        }

        @Override
        public WorldBlockPos ownerPos() {
            return currentOwnerPos;
        }

        @Override
        public boolean active() {
            return active;
        }

        @Override
        public void bind(TrackSlot slot, WorldBlockPos pos, TrackPolicy policy) {
            bus.bind(this, slot, pos, policy);
        }

        @Override
        public void unbind(TrackSlot slot) {
            bus.unbind(this, slot);
        }

        @Override
        public void close() {
            bus.close(this);
        }
    }

    /**
     * Has no equals override, so sets and staleness checks compare by reference. currentPos and
     * currentBody change only in applyResolvedPlans, under the bus lock.
     */
    private static final class TrackBindingState {
        private final OwnerTrackSessionImpl session;
        private final TrackSlot slot;
        private TrackPolicy policy;
        private WorldBlockPos currentPos;
        private Optional<BodyId> currentBody;

        private TrackBindingState(
                OwnerTrackSessionImpl session,
                TrackSlot slot,
                TrackPolicy policy,
                WorldBlockPos currentPos,
                Optional<BodyId> currentBody
        ) {
            this.session = session;
            this.slot = slot;
            this.policy = policy;
            this.currentPos = currentPos;
            // A null body is stored as empty, so the Optional equality in flushDirtyDimensions
            // never sees null.
            this.currentBody = currentBody == null ? Optional.empty() : currentBody;
        }
    }

    private record RedirectPlan(
            OwnerTrackSessionImpl session,
            TrackBindingState binding,
            WorldBlockPos beforePos,
            WorldBlockPos afterPos,
            Optional<BodyId> beforeBody,
            Optional<BodyId> afterBody
    ) {
        /**
         * Null bodies become empty so that delta construction and equality checks never deal with
         * null.
         */
        private RedirectPlan {
            beforeBody = beforeBody == null ? Optional.empty() : beforeBody;
            afterBody = afterBody == null ? Optional.empty() : afterBody;
        }
    }

    /**
     * A batch with epoch 0 and no plans is the placeholder pushed when nothing matched.
     */
    private record AssemblyBatch(
            long epoch,
            ServerLevel level,
            List<RedirectPlan> plans
    ) {
    }

    private record PendingDispatch(
            OwnerTrackSessionImpl session,
            OwnerRedirectContextSnapshot context
    ) {
        /**
         * Keeps the same session and the same context data; only the phase changes.
         */
        private PendingDispatch withPhase(RedirectPhase phase) {
            return new PendingDispatch(session, context.withPhase(phase));
        }
    }

    /**
     * The read-only view given to listeners: one event's deltas for one session, with the owner
     * position before and after, plus the physics and constraint ports.
     */
    private record OwnerRedirectContextSnapshot(
            ServerLevel level,
            RedirectPhase phase,
            RedirectKind kind,
            long topologyEpoch,
            boolean afterStateResolved,
            WorldBlockPos ownerBefore,
            WorldBlockPos ownerAfter,
            List<TrackDelta> deltas,
            PhysicsReadPort physics,
            ConstraintAccess constraints
    ) implements OwnerRedirectContext {
        private OwnerRedirectContextSnapshot {
            // Stored as an unmodifiable list, so listeners cannot change the deltas shared with
            // the queued stable copy.
            deltas = List.copyOf(deltas);
        }

        @Override
        public boolean ownerMoved() {
            return !ownerBefore.equals(ownerAfter);
        }

        @Override
        public Optional<TrackDelta> delta(TrackSlot slot) {
            // Returns the first delta for the slot, or empty if that slot was not affected by this
            // event.
            return deltas.stream().filter(delta -> delta.slot().equals(slot)).findFirst();
        }

        /**
         * Used only to make AFTER_STABLE copies, which always report afterStateResolved as true.
         */
        private OwnerRedirectContextSnapshot withPhase(RedirectPhase nextPhase) {
            return new OwnerRedirectContextSnapshot(
                    level,
                    nextPhase,
                    kind,
                    topologyEpoch,
                    true,
                    ownerBefore,
                    ownerAfter,
                    deltas,
                    physics,
                    constraints
            );
        }
    }
}
