/*
 * Runs prepared Luacuit programs on pooled worker threads and reports each run through a
 * CompletableFuture. submit checks and fills in its arguments, claims the instance's slot in
 * inFlight with an ExecutionHandle, then queues a task that runs the engine while holding the warm
 * VM state's lock. A completion callback on the promise frees the slot and records the instance's
 * last status, which status() reads back. cancel and disable reach a live run through the same
 * handle, and the disabled set short-circuits both submit and status.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Asynchronous Luacuit execution service running each instance's program on daemon worker threads,
 * with at most one execution in flight per instance.
 */
public final class AsyncLuacuitExecutionService implements LuacuitExecutionService {
    /**
     * One engine is shared by every service and every worker; each run gets its own invocation and
     * interrupt handle.
     */
    private static final LuacuitExecutionEngine ENGINE = new LuacuitExecutionEngine();

    private final ExecutorService executor;
    /**
     * Holds at most one handle per instance; the completion callback removes it, so an entry here
     * normally means a live run.
     */
    private final ConcurrentMap<LuacuitInstanceId, ExecutionHandle> inFlight = new ConcurrentHashMap<>();
    private final ConcurrentMap<LuacuitInstanceId, LuacuitExecutionStatus> statuses = new ConcurrentHashMap<>();
    /**
     * Instances in this set are refused by submit and report DISABLED from status().
     */
    private final Set<LuacuitInstanceId> disabled = ConcurrentHashMap.newKeySet();

    public AsyncLuacuitExecutionService() {
        AtomicInteger ids = new AtomicInteger();
        // A cached pool starts a thread whenever none is idle, so runs for different instances
        // never queue behind each other; daemon threads do not keep the JVM alive.
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "Luacuit-Worker-" + ids.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public CompletableFuture<LuacuitExecutionResult> submit(
            LuacuitInstanceId instanceId,
            LuacuitPreparedProgram program,
            ComponentSchema effectiveSchema,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState
    ) {
        return submit(
                instanceId,
                program,
                effectiveSchema,
                frame,
                budget,
                warmVmState,
                LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT
        );
    }

    @Override
    public CompletableFuture<LuacuitExecutionResult> submit(
            LuacuitInstanceId instanceId,
            LuacuitPreparedProgram program,
            ComponentSchema effectiveSchema,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState,
            LuacuitEffectiveExecutionPolicy policy
    ) {
        if (instanceId == null) {
            throw new IllegalArgumentException("Luacuit execution requires an instance id");
        }
        if (program == null) {
            throw new IllegalArgumentException("Luacuit execution requires a prepared program");
        }
        if (warmVmState == null) {
            throw new IllegalArgumentException("Luacuit execution requires a warm VM state");
        }
        // Optional arguments get defaults: a frame of four nulls, the DEFAULT budget, the
        // program's own schema and the default async-wait policy.
        LuacuitInputFrame safeFrame = frame == null
                ? new LuacuitInputFrame(null, null, null, null)
                : frame;
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        ComponentSchema safeSchema = effectiveSchema == null ? program.schema() : effectiveSchema;
        LuacuitEffectiveExecutionPolicy safePolicy = policy == null
                ? LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT
                : policy;

        if (disabled.contains(instanceId)) {
            statuses.put(instanceId, LuacuitExecutionStatus.DISABLED);
            return CompletableFuture.completedFuture(LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.DISABLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    "Luacuit instance is disabled"
            ));
        }

        // A finished handle can still be in the map until its completion callback runs; dropping
        // it here stops that stale entry from rejecting this submit. The two-argument remove drops
        // only that exact handle.
        ExecutionHandle existing = inFlight.get(instanceId);
        if (existing != null && existing.promise.isDone()) {
            inFlight.remove(instanceId, existing);
        }

        CompletableFuture<LuacuitExecutionResult> promise = new CompletableFuture<>();
        ExecutionHandle handle = new ExecutionHandle(promise);
        // putIfAbsent is the one atomic claim on the slot: of two racing submits only one runs,
        // and the other gets an already-completed CANCELLED result.
        if (inFlight.putIfAbsent(instanceId, handle) != null) {
            return CompletableFuture.completedFuture(LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.CANCELLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    "Luacuit instance already has an execution in flight"
            ));
        }
        statuses.put(instanceId, LuacuitExecutionStatus.RUNNING);

        LuacuitExecutionInvocation invocation = new LuacuitExecutionInvocation(
                program,
                safeSchema,
                safeFrame,
                safeBudget,
                warmVmState,
                safePolicy
        );
        // A RuntimeException from the engine fails the promise, which the callback records as
        // FAULTED; if cancel already completed the promise, the worker's later complete has no
        // effect.
        Future<?> task = executor.submit(() -> {
            try {
                LuacuitExecutionResult result;
                // Runs on the same warm VM state take turns, so a cancelled worker that is still
                // unwinding finishes with the VM before the next worker uses it.
                synchronized (warmVmState) {
                    result = ENGINE.execute(invocation, handle.executionHandle);
                }
                promise.complete(result);
            } catch (RuntimeException e) {
                promise.completeExceptionally(e);
            }
        });
        // Set after queueing, so a cancel that runs in between sees null and relies on the engine
        // interrupt alone.
        handle.task.set(task);

        // If the promise is already done, this callback runs at once on this thread. The result's
        // own status wins, an exception maps to FAULTED, and a null result with no error maps to
        // READY.
        promise.whenComplete((result, error) -> {
            inFlight.remove(instanceId, handle);
            if (result != null) {
                statuses.put(instanceId, result.status());
            } else if (error != null) {
                statuses.put(instanceId, LuacuitExecutionStatus.FAULTED);
            } else {
                statuses.put(instanceId, LuacuitExecutionStatus.READY);
            }
        });
        return promise;
    }

    @Override
    public Optional<LuacuitExecutionStatus> status(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return Optional.empty();
        }
        // The disabled set overrides the recorded status; an id never submitted or enabled yields
        // empty.
        if (disabled.contains(instanceId)) {
            return Optional.of(LuacuitExecutionStatus.DISABLED);
        }
        return Optional.ofNullable(statuses.get(instanceId));
    }

    @Override
    public void disable(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return;
        }
        // Added before cancelling so a submit arriving during this call is already refused.
        disabled.add(instanceId);
        cancel(instanceId);
        // Comes after cancel so DISABLED overwrites the CANCELLED status the completion callback
        // records.
        statuses.put(instanceId, LuacuitExecutionStatus.DISABLED);
    }

    @Override
    public void enable(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return;
        }
        disabled.remove(instanceId);
        statuses.put(instanceId, LuacuitExecutionStatus.READY);
    }

    @Override
    public boolean cancel(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return false;
        }
        ExecutionHandle handle = inFlight.get(instanceId);
        // Returns false when nothing is running, including a run that has just finished.
        if (handle == null || handle.promise.isDone()) {
            return false;
        }
        // Stops the run three ways: the engine's interrupt flag, a thread interrupt through the
        // Future, and completing the promise with CANCELLED so callers get a result while the
        // worker may still be unwinding.
        handle.executionHandle.interruptExecution();
        Future<?> task = handle.task.get();
        if (task != null) {
            task.cancel(true);
        }
        handle.promise.complete(LuacuitExecutionResult.singleDiagnostic(
                LuacuitExecutionStatus.CANCELLED,
                LuacuitDiagnosticKind.CANCELLED,
                "Luacuit execution cancelled"
        ));
        return true;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }

    /**
     * Per-run bundle shared by submit, the worker and cancel; the Future sits in an
     * AtomicReference because the submitting thread sets it and whichever thread calls cancel
     * reads it.
     */
    private static final class ExecutionHandle {
        private final CompletableFuture<LuacuitExecutionResult> promise;
        private final LuacuitExecutionHandle executionHandle = new LuacuitExecutionHandle();
        private final AtomicReference<Future<?>> task = new AtomicReference<>();

        private ExecutionHandle(CompletableFuture<LuacuitExecutionResult> promise) {
            this.promise = promise;
        }
    }
}
