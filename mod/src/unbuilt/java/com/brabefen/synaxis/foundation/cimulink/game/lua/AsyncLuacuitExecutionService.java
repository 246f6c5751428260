/*
 * Runs prepared Lua programs on a cached pool of daemon worker threads, with at most one in-flight
 * execution per instance id. submit validates its arguments and answers at once for a disabled or
 * busy instance. Otherwise it registers a handle and runs execute while holding the lock of the
 * warm VM state. execute reuses the warm VM when it matches the program; if not, it builds
 * restricted globals and loads the source, then calls the loop and turns any error into a result.
 * The worker or cancel completes the handle's promise, and a completion callback clears the
 * in-flight entry and records the final status.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitApiInstaller;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeErrors;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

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

public final class AsyncLuacuitExecutionService implements LuacuitExecutionService {
    private final ExecutorService executor;
    /**
     * Holds one handle per instance whose promise is unfinished or has only just finished. The
     * completion callback removes it with remove(key, value), so a newer handle for the same id is
     * not dropped.
     */
    private final ConcurrentMap<LuacuitInstanceId, ExecutionHandle> inFlight = new ConcurrentHashMap<>();
    /**
     * Last recorded status per instance. status() lets the disabled set override it.
     */
    private final ConcurrentMap<LuacuitInstanceId, LuacuitExecutionStatus> statuses = new ConcurrentHashMap<>();
    /**
     * Instances in this set get an immediate DISABLED result from submit, and no work is started.
     */
    private final Set<LuacuitInstanceId> disabled = ConcurrentHashMap.newKeySet();

    /**
     * Worker threads are named with a counter starting at 1. They are daemon threads, so idle or
     * running workers do not keep the JVM alive.
     */
    public AsyncLuacuitExecutionService() {
        AtomicInteger ids = new AtomicInteger();
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Luacuit-Worker-" + ids.incrementAndGet());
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
        if (instanceId == null) {
            throw new IllegalArgumentException("Luacuit execution requires an instance id");
        }
        if (program == null) {
            throw new IllegalArgumentException("Luacuit execution requires a prepared program");
        }
        if (warmVmState == null) {
            throw new IllegalArgumentException("Luacuit execution requires a warm VM state");
        }
        // A null frame, budget or schema falls back to an empty frame, LuacuitBudget.DEFAULT and
        // the program's own schema. A null id, program or warm state is rejected above.
        LuacuitInputFrame safeFrame = frame == null ? new LuacuitInputFrame(null, null, null, null) : frame;
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        ComponentSchema safeSchema = effectiveSchema == null ? program.schema() : effectiveSchema;
        if (disabled.contains(instanceId)) {
            statuses.put(instanceId, LuacuitExecutionStatus.DISABLED);
            return CompletableFuture.completedFuture(LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.DISABLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    "Luacuit instance is disabled"
            ));
        }
        // A finished handle can linger until its completion callback removes it. Dropping it here
        // stops putIfAbsent below from rejecting this submit because of it, and remove(key, value)
        // leaves any newer handle in place.
        ExecutionHandle existing = inFlight.get(instanceId);
        if (existing != null && existing.promise.isDone()) {
            inFlight.remove(instanceId, existing);
        }
        CompletableFuture<LuacuitExecutionResult> promise = new CompletableFuture<>();
        ExecutionHandle handle = new ExecutionHandle(promise);
        // The handle is registered before the task is submitted, so cancel can find it. Until task
        // is set, cancel relies on the watcher and on completing the promise. A second submit does
        // not queue. It returns CANCELLED at once and leaves the running execution untouched.
        if (inFlight.putIfAbsent(instanceId, handle) != null) {
            return CompletableFuture.completedFuture(LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.CANCELLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    "Luacuit instance already has an execution in flight"
            ));
        }
        statuses.put(instanceId, LuacuitExecutionStatus.RUNNING);
        Future<?> task = executor.submit(() -> {
            LuacuitExecutionResult result;
            // Runs on the same warm VM state take turns, so a cancelled worker that is still
            // unwinding finishes with the VM before the next worker uses it.
            synchronized (warmVmState) {
                result = execute(program, safeSchema, safeFrame, safeBudget, warmVmState, handle);
            }
            // If cancel already completed the promise, this call has no effect and the CANCELLED
            // result stands.
            promise.complete(result);
        });
        handle.task.set(task);
        // Registered after the task is submitted. If the promise is already complete, the callback
        // runs at once on this thread. An exceptional completion records FAULTED, and a null
        // result with no error records READY.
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

    /**
     * Disabled wins over any recorded status. An id that was never submitted or changed gives
     * empty.
     */
    @Override
    public Optional<LuacuitExecutionStatus> status(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return Optional.empty();
        }
        if (disabled.contains(instanceId)) {
            return Optional.of(LuacuitExecutionStatus.DISABLED);
        }
        return Optional.ofNullable(statuses.get(instanceId));
    }

    /**
     * The id is added to disabled before cancelling, so later submits answer DISABLED. DISABLED is
     * written after cancel so it overwrites the CANCELLED status that the completion callback
     * records.
     */
    @Override
    public void disable(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return;
        }
        disabled.add(instanceId);
        cancel(instanceId);
        statuses.put(instanceId, LuacuitExecutionStatus.DISABLED);
    }

    /**
     * Resets the status to READY, replacing whatever an earlier run recorded.
     */
    @Override
    public void enable(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return;
        }
        disabled.remove(instanceId);
        statuses.put(instanceId, LuacuitExecutionStatus.READY);
    }

    /**
     * Does nothing and returns false when no handle exists or its promise is done. Otherwise it
     * interrupts the Lua run through the watcher and interrupts the worker thread. It then
     * completes the promise with CANCELLED, so callers do not wait for the worker to unwind.
     */
    @Override
    public boolean cancel(LuacuitInstanceId instanceId) {
        if (instanceId == null) {
            return false;
        }
        ExecutionHandle handle = inFlight.get(instanceId);
        if (handle == null || handle.promise.isDone()) {
            return false;
        }
        LuacuitWatcherLib watcher = handle.watcher.get();
        if (watcher != null) {
            watcher.interruptExecution();
        }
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
        // Stops accepting tasks and interrupts the running workers.
        executor.shutdownNow();
    }

    /**
     * Runs on a worker while holding the warm VM state's lock. The source size is checked first,
     * then the VM is either started cold or reused. Every catch clause clears the warm VM state,
     * so the next run rebuilds from source. The finally block stops the watcher's monitor and
     * detaches it from the handle.
     */
    private LuacuitExecutionResult execute(
            LuacuitPreparedProgram program,
            ComponentSchema effectiveSchema,
            LuacuitInputFrame frame,
            LuacuitBudget budget,
            LuacuitWarmVmState warmVmState,
            ExecutionHandle handle
    ) {
        try {
            LuacuitLuaSupport.requireSourceWithinBudget(program.program(), budget);
            // A cached VM is reused only when it matches this program. Otherwise the state is
            // cleared and rebuilt.
            LuacuitWarmVm warmVm = warmVmState.current()
                    .filter(existing -> existing.matches(program))
                    .orElse(null);
            LuacuitRuntimeSession session;
            if (warmVm == null) {
                warmVmState.clear();
                LuacuitWatcherLib watcher = new LuacuitWatcherLib();
                Globals globals = LuacuitLuaSupport.createRestrictedGlobals(budget, watcher);
                session = new LuacuitRuntimeSession(globals, effectiveSchema, frame, budget);
                LuacuitApiInstaller.installRuntimeApis(globals, session);
                // The watcher is published on the handle before the source is loaded and run, so
                // cancel can interrupt top-level code as well as the loop.
                handle.watcher.set(watcher);
                watcher.configure(budget);
                watcher.startMonitor();
                // Calling the loaded chunk runs the program's top-level code once. LuaJ uses the
                // chunk name "luacuit_loop" in error messages.
                globals.load(program.program().source(), "luacuit_loop").call();
                // The warm VM is installed only after the top-level code has finished without
                // error.
                warmVm = new LuacuitWarmVm(program, globals, watcher);
                warmVmState.install(warmVm);
            } else {
                // On the warm path each run gets a fresh session over the existing globals.
                // Runtime APIs are reinstalled so they are bound to the new frame and budget,
                // while Lua globals from earlier runs persist.
                session = new LuacuitRuntimeSession(warmVm.globals(), effectiveSchema, frame, budget);
                LuacuitApiInstaller.installRuntimeApis(warmVm.globals(), session);
                handle.watcher.set(warmVm.watcher());
                warmVm.watcher().configure(budget);
                warmVm.watcher().startMonitor();
            }
            LuaValue loop = warmVm.loop();
            // A nil loop is skipped, and the run still completes with the session's outcome.
            if (!loop.isnil()) {
                loop.call();
            }
            return LuacuitExecutionResult.completed(session.finish());
        } catch (LuacuitInterruptedError interrupted) {
            warmVmState.clear();
            return LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.CANCELLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    interrupted.getMessage()
            );
        } catch (LuacuitBudgetExceededError budgetError) {
            // This clause has to precede the LuaError clause because LuacuitBudgetExceededError
            // extends LuaError. TIMEOUT and INSTRUCTION_LIMIT map to TIMED_OUT, and any other kind
            // maps to FAULTED.
            warmVmState.clear();
            LuacuitExecutionStatus status = switch (budgetError.kind()) {
                case TIMEOUT, INSTRUCTION_LIMIT -> LuacuitExecutionStatus.TIMED_OUT;
                default -> LuacuitExecutionStatus.FAULTED;
            };
            return LuacuitExecutionResult.singleDiagnostic(status, budgetError.kind(), budgetError.getMessage());
        } catch (LuaError luaError) {
            warmVmState.clear();
            return LuacuitRuntimeErrors.classifyLuaError(luaError);
        } catch (IllegalArgumentException illegalArgument) {
            warmVmState.clear();
            return LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.FAULTED,
                    LuacuitDiagnosticKind.RUNTIME_ERROR,
                    illegalArgument.getMessage()
            );
        } catch (Throwable throwable) {
            // Catches anything else so the worker can still return a result and complete the
            // promise. A null or blank message falls back to the class's simple name, for example
            // "NullPointerException".
            warmVmState.clear();
            String message = throwable.getMessage();
            if (message == null || message.isBlank()) {
                message = throwable.getClass().getSimpleName();
            }
            return LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.FAULTED,
                    LuacuitDiagnosticKind.RUNTIME_ERROR,
                    message
            );
        } finally {
            LuacuitWatcherLib watcher = handle.watcher.get();
            if (watcher != null) {
                watcher.stopMonitor();
            }
            handle.watcher.set(null);
        }
    }

    /**
     * Created once per accepted submit and shared by submit, the worker and cancel. Its atomic
     * references are written on one thread and read on another.
     */
    private static final class ExecutionHandle {
        private final CompletableFuture<LuacuitExecutionResult> promise;
        private final AtomicReference<LuacuitWatcherLib> watcher = new AtomicReference<>();
        private final AtomicReference<Future<?>> task = new AtomicReference<>();

        private ExecutionHandle(CompletableFuture<LuacuitExecutionResult> promise) {
            this.promise = promise;
        }
    }
}
