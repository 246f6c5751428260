/*
 * Tracks block positions bound by owner sessions and tells each owner when a binding is moved by a
 * sub-level assembly or when the physics body under it changes. Owners open a session and bind
 * slots to positions; each binding is indexed by position and by dimension. An assembly move takes
 * two calls on one thread: the before call plans remaps and sends BEFORE_REDIRECT, and the after
 * call resolves bodies, moves the bindings, sends AFTER_REDIRECT and queues AFTER_STABLE.
 * Dimensions marked dirty are rechecked at each server post-tick, which also delivers the queued
 * AFTER_STABLE copies.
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
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Mutable state is read and changed only while holding this bus's monitor; listeners are called
 * after it is released, so a listener may call back into its session without deadlocking.
 */
public final class PhysicsTrackRedirectBus implements PhysicsTrackRedirects {
    private final PhysicsBodyLookup bodyLookup;
    private final PhysicsReadPort physics;
    private final ConstraintAccess constraints;
    /**
     * Starts at 1; each assembly batch and each flushed dimension with bindings takes the next
     * number, and clearing session state also advances it.
     */
    private final AtomicLong topologyEpoch = new AtomicLong(1);
    /**
     * Identity set, so sessions are matched by reference rather than by equals.
     */
    private final Set<OwnerTrackSessionImpl> sessions = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Keyed by each binding's currentPos; index and deindex keep it in step whenever that position
     * changes.
     */
    private final Map<WorldBlockPos, LinkedHashSet<TrackBindingState>> bindingsByPos = new LinkedHashMap<>();
    private final Map<ResourceKey<Level>, LinkedHashSet<TrackBindingState>> bindingsByDimension = new LinkedHashMap<>();
    /**
     * Holds one kind per dimension; repeated marks are combined by mergeKinds until the next
     * post-tick flush.
     */
    private final Map<ResourceKey<Level>, RedirectKind> dirtyDimensions = new LinkedHashMap<>();
    /**
     * AFTER_STABLE copies of after-redirect dispatches, drained at the next post-tick event.
     */
    private final ArrayDeque<PendingDispatch> pendingStable = new ArrayDeque<>();
    /**
     * A per-thread stack, so nested before/after assembly calls on one thread are matched by their
     * transform.
     */
    private final ThreadLocal<ArrayDeque<AssemblyBatch>> assemblyBatches = ThreadLocal.withInitial(ArrayDeque::new);
    
    /**
     * Guards against adding the tick and stop listeners to the event bus more than once.
     */
    private boolean registered;
    
    public PhysicsTrackRedirectBus(PhysicsBodyLookup bodyLookup, PhysicsReadPort physics, ConstraintAccess constraints){
        this.bodyLookup = Objects.requireNonNull(bodyLookup, "bodyLookup");
        this.physics = Objects.requireNonNull(physics, "physics");
        this.constraints = Objects.requireNonNull(constraints, "constraints");
    }
    
    public void register(){
        if (registered)
            return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(this::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
    }
    
    @Override
    public OwnerTrackSession open(Object ownerKey, PhysicsRedirectListener listener){
        Objects.requireNonNull(ownerKey, "ownerKey");
        Objects.requireNonNull(listener, "listener");
        OwnerTrackSessionImpl session;
        synchronized (this){
            var ownerPos = ownerKey instanceof WorldBlockPos pos ? pos : null;
            session = new OwnerTrackSessionImpl(this, ownerKey, ownerPos, listener);
            sessions.add(session);
        }
        return session;
    }
    
    public void beforeAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ){
        List<PendingDispatch> dispatches;
        synchronized (this){
            // With no sessions nothing is pushed, so the matching after call finds no batch and
            // returns.
            if (sessions.isEmpty())
                return;
            transform.getLevel();
            var batch = buildAssemblyBatch(originLevel, transform, blocks);
            if (batch == null)
                return;
            // Kept until the matching afterAssemblyMove call on this thread
            assemblyBatches.get().push(batch);
            // The after state is not known yet, so the context is marked unresolved and each delta
            // reports the old body as its after body.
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
        // Listeners run outside the lock.
        dispatch(dispatches);
    }
    
    public void afterAssemblyMove(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ){
        List<PendingDispatch> dispatches;
        synchronized (this){
            // Nothing was pushed when there were no sessions or no plans, so an after call with no
            // batch for its transform does nothing. Batches above the match belong to moves that
            // never reached their after call and are dropped.
            var stack = assemblyBatches.get();
            AssemblyBatch batch = null;
            for (var candidate : stack){
                if (candidate.transform() == transform){
                    batch = candidate;
                    break;
                }
            }
            if (batch == null)
                return;
            // Pops every batch above the match and the match itself.
            while (stack.pop() != batch){
            }
            dispatches = applyAssemblyBatch(batch);
        }
        dispatch(dispatches);
    }
    
    public void markDimensionDirty(ResourceKey<Level> dimension, RedirectKind kind){
        if (dimension == null)
            return;
        synchronized (this){
            // A null kind counts as UNKNOWN; marking a dimension ASSEMBLY_REMAP twice keeps
            // ASSEMBLY_REMAP, but mixing it with any other kind leaves UNKNOWN.
            dirtyDimensions.merge(dimension, kind == null ? RedirectKind.UNKNOWN : kind, PhysicsTrackRedirectBus::mergeKinds);
        }
    }
    
    /**
     * Deactivates and forgets every session, so any dispatch still in flight to them is skipped.
     */
    public void clearSessionState(){
        synchronized (this){
            for (var session : sessions){
                session.active = false;
                session.bindings.clear();
            }
            sessions.clear();
            bindingsByPos.clear();
            bindingsByDimension.clear();
            dirtyDimensions.clear();
            pendingStable.clear();
            // ThreadLocal.remove clears only the calling thread's batch stack.
            assemblyBatches.remove();
            topologyEpoch.incrementAndGet();
        }
    }
    
    private void onServerTickPost(ServerTickEvent.Post event){
        List<PendingDispatch> stableDispatches;
        List<PendingDispatch> redirectDispatches;
        synchronized (this){
            // Copied before flushing, so AFTER_STABLE entries queued by this flush wait for the
            // next post-tick event.
            stableDispatches = new ArrayList<>(pendingStable);
            pendingStable.clear();
            redirectDispatches = flushDirtyDimensions(event.getServer());
        }
        // Stable copies from earlier redirects are delivered before this tick's new redirects.
        dispatch(stableDispatches);
        dispatch(redirectDispatches);
    }
    
    private void onServerStopping(ServerStoppingEvent event){
        clearSessionState();
    }
    
    private void onServerStopped(ServerStoppedEvent event){
        clearSessionState();
    }
    
    /**
     * For each dirty dimension, redirects the bindings whose body lookup now gives a different
     * result while their position stays put; must be called with the lock held.
     */
    private List<PendingDispatch> flushDirtyDimensions(MinecraftServer server){
        if (dirtyDimensions.isEmpty())
            return List.of();
        List<PendingDispatch> dispatches = new ArrayList<>();
        // Snapshot and clear first, so marks made while flushing go to the next flush instead of
        // being lost.
        var pending = new LinkedHashMap<>(dirtyDimensions);
        dirtyDimensions.clear();
        for (var entry : pending.entrySet()){
            var level = server.getLevel(entry.getKey());
            // The mark is dropped here, because the map was already cleared.
            if (level == null)
                continue;
            var bindings = bindingsByDimension.get(entry.getKey());
            if (bindings == null || bindings.isEmpty())
                continue;
            // Taken once the dimension has bindings, even if no plan follows, so epochs may skip
            // numbers.
            var epoch = topologyEpoch.getAndIncrement();
            List<RedirectPlan> plans = new ArrayList<>();
            // Copied because applying plans deindexes and reindexes bindings, changing this set.
            for (var binding : List.copyOf(bindings)){
                if (!binding.session.active)
                    continue;
                // Skips a binding that has since been replaced in its slot or unbound.
                if (binding.session.bindings.get(binding.slot) != binding)
                    continue;
                // Only bindings whose resolved body changed are redirected
                var afterBody = resolveBody(binding.currentPos);
                if (binding.currentBody.equals(afterBody))
                    continue;
                // Position stays the same; only the body changes, for example from empty to a body
                // once one now sits at that block.
                plans.add(new RedirectPlan(binding.session, binding, binding.currentPos, binding.currentPos, binding.currentBody, afterBody));
            }
            if (plans.isEmpty())
                continue;
            // Unlike an assembly, the after body is already resolved, so BEFORE_REDIRECT here
            // carries the new body and is marked resolved.
            dispatches.addAll(buildDispatches(epoch, level, RedirectPhase.BEFORE_REDIRECT, entry.getValue(), true, plans, true));
            dispatches.addAll(applyResolvedPlans(epoch, level, entry.getValue(), plans));
        }
        return dispatches;
    }
    
    /**
     * Maps each moved block from the origin level to its transformed position in the resulting
     * level and plans one redirect for each live binding on a moved block; returns null when there
     * is nothing to redirect, so no batch is pushed.
     */
    private AssemblyBatch buildAssemblyBatch(
            ServerLevel originLevel,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            Iterable<BlockPos> blocks
    ){
        var resultingLevel = transform.getLevel();
        Map<WorldBlockPos, WorldBlockPos> remaps = new LinkedHashMap<>();
        for (var block : blocks){
            var before = WorldBlockPos.of(originLevel, block);
            var after = WorldBlockPos.of(resultingLevel, transform.apply(block));
            // A block listed twice keeps only its last mapping.
            remaps.put(before, after);
        }
        if (remaps.isEmpty())
            return null;
        List<RedirectPlan> plans = new ArrayList<>();
        // Ensures no binding gets more than one plan in a batch.
        Set<TrackBindingState> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (var entry : remaps.entrySet()){
            var bindings = bindingsByPos.get(entry.getKey());
            if (bindings == null || bindings.isEmpty())
                continue;
            for (var binding : List.copyOf(bindings)){
                if (!seen.add(binding))
                    continue;
                if (!binding.session.active)
                    continue;
                if (binding.session.bindings.get(binding.slot) != binding)
                    continue;
                // Only FOLLOW_REMAP bindings move with the block; others keep their position but
                // are still reported so their owner sees the assembly.
                var target = binding.policy == TrackPolicy.FOLLOW_REMAP
                        ? entry.getValue()
                        : binding.currentPos;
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
        if (plans.isEmpty())
            return null;
        // Bodies are left unchanged here and are resolved only after the move, in
        // applyAssemblyBatch.
        return new AssemblyBatch(topologyEpoch.getAndIncrement(), transform, resultingLevel, plans);
    }
    
    /**
     * Liveness is checked again because sessions may have been closed or slots rebound between the
     * before and after calls; the after body is looked up at the target position once the move is
     * done.
     */
    private List<PendingDispatch> applyAssemblyBatch(AssemblyBatch batch){
        var resolvedPlans = new ArrayList<RedirectPlan>(batch.plans().size());
        for (var plan : batch.plans()){
            var binding = plan.binding();
            if (!binding.session.active)
                continue;
            if (binding.session.bindings.get(binding.slot) != binding)
                continue;
            var resolved = new RedirectPlan(
                    plan.session(),
                    binding,
                    plan.beforePos(),
                    plan.afterPos(),
                    plan.beforeBody(),
                    resolveBody(plan.afterPos())
            );
            resolvedPlans.add(resolved);
        }
        return applyResolvedPlans(batch.epoch(), batch.level(), RedirectKind.ASSEMBLY_REMAP, resolvedPlans);
    }
    
    /**
     * Builds AFTER_REDIRECT dispatches, then moves each live binding to its planned position and
     * body and queues AFTER_STABLE copies.
     */
    private List<PendingDispatch> applyResolvedPlans(
            long epoch,
            ServerLevel level,
            RedirectKind kind,
            List<RedirectPlan> plans
    ){
        if (plans.isEmpty())
            return List.of();
        // Built before bindings are updated, so each context's owner-before position is the
        // pre-move one.
        var afterDispatches = buildDispatches(epoch, level, RedirectPhase.AFTER_REDIRECT, kind, true, plans, true);
        for (var plan : plans){
            var binding = plan.binding();
            if (!binding.session.active)
                continue;
            if (binding.session.bindings.get(binding.slot) != binding)
                continue;
            // Must deindex before changing currentPos, since the index keys are derived from it.
            deindex(binding);
            binding.currentPos = plan.afterPos();
            binding.currentBody = plan.afterBody();
            index(binding);
            if (TrackSlot.SELF.equals(binding.slot))
                binding.session.currentOwnerPos = plan.afterPos();
        }
        // Same contexts are delivered again as AFTER_STABLE on the next server tick
        for (var dispatch : afterDispatches)
            pendingStable.add(dispatch.withPhase(RedirectPhase.AFTER_STABLE));
        return afterDispatches;
    }
    
    /**
     * Groups the plans' deltas by session in first-seen order and makes one dispatch per active
     * session.
     */
    private List<PendingDispatch> buildDispatches(
            long epoch,
            ServerLevel level,
            RedirectPhase phase,
            RedirectKind kind,
            boolean afterStateResolved,
            List<RedirectPlan> plans,
            boolean useResolvedAfterBody
    ){
        Map<OwnerTrackSessionImpl, List<TrackDelta>> grouped = new LinkedHashMap<>();
        for (var plan : plans){
            if (!plan.session().active)
                continue;
            var delta = new TrackDelta(
                    plan.binding().slot,
                    plan.beforePos(),
                    plan.afterPos(),
                    plan.beforeBody(),
                    useResolvedAfterBody ? plan.afterBody() : plan.beforeBody()
            );
            grouped.computeIfAbsent(plan.session(), ignored -> new ArrayList<>()).add(delta);
        }
        List<PendingDispatch> dispatches = new ArrayList<>(grouped.size());
        for (var entry : grouped.entrySet()){
            var session = entry.getKey();
            if (!session.active)
                continue;
            var deltas = List.copyOf(entry.getValue());
            // The first SELF delta decides where the owner ends up; with none, the owner is
            // reported as not moving.
            var selfDelta = deltas.stream()
                    .filter(delta -> TrackSlot.SELF.equals(delta.slot()))
                    .findFirst()
                    .orElse(null);
            var ownerBefore = session.currentOwnerPos;
            var ownerAfter = selfDelta == null ? ownerBefore : selfDelta.afterPos();
            var context = new OwnerRedirectContextSnapshot(
                    level,
                    session.ownerKey,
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
     * Rebinding a slot replaces the old binding, which also marks any plan still holding it as
     * stale.
     */
    private void bind(OwnerTrackSessionImpl session, TrackSlot slot, WorldBlockPos pos, TrackPolicy policy){
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(pos, "pos");
        Objects.requireNonNull(policy, "policy");
        synchronized (this){
            if (!session.active)
                return;
            var existing = session.bindings.remove(slot);
            if (existing != null)
                deindex(existing);
            // Body is looked up at bind time so later flushes can detect a change.
            var binding = new TrackBindingState(session, slot, policy, pos, resolveBody(pos));
            session.bindings.put(slot, binding);
            if (TrackSlot.SELF.equals(slot))
                session.currentOwnerPos = pos;
            index(binding);
        }
    }
    
    /**
     * Works on closed sessions too; their binding map is already empty, so nothing is removed.
     */
    private void unbind(OwnerTrackSessionImpl session, TrackSlot slot){
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(slot, "slot");
        synchronized (this){
            var binding = session.bindings.remove(slot);
            if (binding != null)
                deindex(binding);
        }
    }
    
    /**
     * A second close is a no-op.
     */
    private void close(OwnerTrackSessionImpl session){
        Objects.requireNonNull(session, "session");
        synchronized (this){
            if (!session.active)
                return;
            session.active = false;
            sessions.remove(session);
            for (var binding : session.bindings.values())
                deindex(binding);
            session.bindings.clear();
        }
    }
    
    private void index(TrackBindingState binding){
        bindingsByPos.computeIfAbsent(binding.currentPos, ignored -> new LinkedHashSet<>()).add(binding);
        bindingsByDimension.computeIfAbsent(binding.currentPos.dimension(), ignored -> new LinkedHashSet<>()).add(binding);
    }
    
    /**
     * Uses the same keys as index, so it must run while currentPos still holds the indexed
     * position.
     */
    private void deindex(TrackBindingState binding){
        removeIndex(bindingsByPos, binding.currentPos, binding);
        removeIndex(bindingsByDimension, binding.currentPos.dimension(), binding);
    }
    
    /**
     * Drops a key once its set is empty, so index maps do not keep empty entries.
     */
    private <K> void removeIndex(Map<K, LinkedHashSet<TrackBindingState>> index, K key, TrackBindingState binding){
        var values = index.get(key);
        if (values == null)
            return;
        values.remove(binding);
        if (values.isEmpty())
            index.remove(key);
    }
    
    /**
     * Gives empty when no server is running or the position's dimension is not loaded.
     */
    private Optional<BodyId> resolveBody(WorldBlockPos pos){
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null)
            return Optional.empty();
        var level = server.getLevel(pos.dimension());
        if (level == null)
            return Optional.empty();
        return bodyLookup.bodyAt(level, pos.pos());
    }
    
    /**
     * A failing listener is logged and the remaining dispatches still run; sessions closed since
     * the dispatch was built are skipped.
     */
    private void dispatch(List<PendingDispatch> dispatches){
        for (var dispatch : dispatches){
            if (!dispatch.session().active)
                continue;
            try {
                dispatch.session().listener.onRedirect(dispatch.context());
            }catch (RuntimeException exception){
                Synaxis.LOGGER.warn(
                        "Physics redirect listener failed for owner {} in phase {}",
                        dispatch.context().ownerKey(),
                        dispatch.context().phase(),
                        exception
                );
            }
        }
    }
    
    /**
     * Equal kinds are kept, null defers to the other side, and two different kinds become UNKNOWN.
     */
    private static RedirectKind mergeKinds(RedirectKind left, RedirectKind right){
        if (left == null)
            return right == null ? RedirectKind.UNKNOWN : right;
        if (right == null || left == right)
            return left;
        return RedirectKind.UNKNOWN;
    }
    
    /**
     * Session handle that forwards every change to its bus so updates happen under the bus lock.
     */
    private static final class OwnerTrackSessionImpl implements OwnerTrackSession {
        private final PhysicsTrackRedirectBus bus;
        private final Object ownerKey;
        private final PhysicsRedirectListener listener;
        /**
         * At most one binding per slot.
         */
        private final Map<TrackSlot, TrackBindingState> bindings = new LinkedHashMap<>();
        /**
         * Updated when a SELF slot is bound or redirected.
         */
        private WorldBlockPos currentOwnerPos;
        /**
         * Cleared on close or on clearing session state; inactive sessions get no dispatches.
         */
        private boolean active = true;
        
        private OwnerTrackSessionImpl(
                PhysicsTrackRedirectBus bus,
                Object ownerKey,
                WorldBlockPos currentOwnerPos,
                PhysicsRedirectListener listener
        ){
            this.bus = bus;
            this.ownerKey = ownerKey;
            this.currentOwnerPos = currentOwnerPos;
            this.listener = listener;
        }
        
        @Override
        public Object ownerKey(){
            return ownerKey;
        }
        
        @Override
        public WorldBlockPos ownerPos(){
            return currentOwnerPos;
        }
        
        @Override
        public boolean active(){
            return active;
        }
        
        @Override
        public void bind(TrackSlot slot, WorldBlockPos pos, TrackPolicy policy){
            bus.bind(this, slot, pos, policy);
        }
        
        @Override
        public void unbind(TrackSlot slot){
            bus.unbind(this, slot);
        }
        
        @Override
        public void close(){
            bus.close(this);
        }
    }
    
    /**
     * One slot binding, with its current position and the body last resolved there.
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
        ){
            this.session = session;
            this.slot = slot;
            this.policy = policy;
            this.currentPos = currentPos;
            // Null is stored as empty, so equals comparisons in flushDirtyDimensions never see
            // null.
            this.currentBody = currentBody == null ? Optional.empty() : currentBody;
        }
    }
    
    /**
     * One planned redirect of a binding from its current position and body to a target.
     */
    private record RedirectPlan(
            OwnerTrackSessionImpl session,
            TrackBindingState binding,
            WorldBlockPos beforePos,
            WorldBlockPos afterPos,
            Optional<BodyId> beforeBody,
            Optional<BodyId> afterBody
    ) {
        /**
         * Null bodies become empty.
         */
        private RedirectPlan{
            beforeBody = beforeBody == null ? Optional.empty() : beforeBody;
            afterBody = afterBody == null ? Optional.empty() : afterBody;
        }
    }
    
    /**
     * Before-call results kept on the thread stack until the after call with the same transform.
     */
    private record AssemblyBatch(
            long epoch,
            SubLevelAssemblyHelper.AssemblyTransform transform,
            ServerLevel level,
            List<RedirectPlan> plans
    ) {}
    
    /**
     * A context paired with the session whose listener receives it.
     */
    private record PendingDispatch(
            OwnerTrackSessionImpl session,
            OwnerRedirectContextSnapshot context
    ) {
        private PendingDispatch withPhase(RedirectPhase phase){
            return new PendingDispatch(session, context.withPhase(phase));
        }
    }
    
    /**
     * Immutable view handed to listeners; the same deltas are reused for the AFTER_STABLE copy.
     */
    private record OwnerRedirectContextSnapshot(
            ServerLevel level,
            Object ownerKey,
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
        private OwnerRedirectContextSnapshot{
            // Copied so a listener cannot change the delta list.
            deltas = List.copyOf(deltas);
        }
        
        @Override
        public boolean ownerMoved(){
            return !Objects.equals(ownerBefore, ownerAfter);
        }
        
        @Override
        public Optional<TrackDelta> delta(TrackSlot slot){
            // Returns the first delta for the slot, or empty when the slot was not part of this
            // redirect.
            return deltas.stream()
                    .filter(delta -> delta.slot().equals(slot))
                    .findFirst();
        }
        
        /**
         * The copy is always marked resolved, since it is only made from after-redirect contexts.
         */
        private OwnerRedirectContextSnapshot withPhase(RedirectPhase nextPhase){
            return new OwnerRedirectContextSnapshot(
                    level,
                    ownerKey,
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
