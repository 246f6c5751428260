/*
 * Runs one loop call of a prepared program and reuses a cached warm VM when it matches the program
 * and the policy. On a cold start it clears the cache, builds restricted globals, installs runtime
 * APIs bound to a session reference, runs the chunk once and caches the resulting VM. On a warm
 * start it only binds a new session for this frame. Any failure clears the cache so the next call
 * starts cold, and the finally block stops the watcher, detaches it from the handle and clears the
 * session reference.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitApiInstaller;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeErrors;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSessionRef;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;

/**
 * Executes one {@code loop} invocation with optional watcher interruption.
 */
final class LuacuitExecutionEngine {
    /**
     * Runs a {@code loop} invocation and converts Lua/runtime failures into {@link LuacuitExecutionResult}.
     *
     * @param invocation the invocation to run; must not be {@code null}
     * @param handle the execution handle used for watcher registration, or {@code null} to use a fresh one
     * @return the execution result containing published outputs and diagnostics; never {@code null}
     */
    LuacuitExecutionResult execute(
            LuacuitExecutionInvocation invocation,
            LuacuitExecutionHandle handle
    ) {
        // With a fresh handle no caller holds a reference to it, so this run cannot be interrupted
        // through the handle.
        LuacuitExecutionHandle safeHandle = handle == null ? new LuacuitExecutionHandle() : handle;
        LuacuitRuntimeSessionRef sessionRef = null;
        LuacuitWatcherLib watcher = null;
        try {
            // Checked on every call, warm or cold.
            LuacuitLuaSupport.requireSourceWithinBudget(invocation.program().program(), invocation.budget());
            // The cached VM is reused only when matches accepts this program and policy; otherwise
            // the cache is cleared just below.
            LuacuitWarmVm warmVm = invocation.warmVmState()
                    .current()
                    .filter(existing -> existing.matches(invocation.program(), invocation.policy()))
                    .orElse(null);
            LuacuitRuntimeSession session;
            if (warmVm == null) {
                invocation.warmVmState().clear();
                // When the policy's trust level needs no watcher, this stays null,
                // configureWatcher does nothing and the handle has nothing to interrupt.
                watcher = invocation.policy().usesWatcher() ? new LuacuitWatcherLib() : null;
                Globals globals = LuacuitLuaSupport.createRestrictedGlobals(invocation.budget(), watcher);
                // The APIs reach the session only through this reference, which lets a warm VM
                // swap in a new session for each call.
                sessionRef = new LuacuitRuntimeSessionRef();
                LuacuitApiInstaller.installRuntimeApis(globals, sessionRef);
                session = new LuacuitRuntimeSession(
                        globals,
                        invocation.effectiveSchema(),
                        invocation.frame(),
                        invocation.budget()
                );
                sessionRef.set(session);
                // The watcher starts before the chunk's top-level code runs, so that code is
                // monitored too.
                configureWatcher(watcher, invocation, safeHandle);
                // Top-level code runs only on a cold start; a warm start skips it and keeps the
                // globals from the earlier run.
                globals.load(invocation.program().program().source(), "luacuit_loop").call();
                // The VM is cached only after the chunk ran without throwing.
                warmVm = new LuacuitWarmVm(invocation.program(), globals, watcher, sessionRef);
                invocation.warmVmState().install(warmVm);
            } else {
                watcher = warmVm.watcher();
                sessionRef = warmVm.sessionRef();
                session = new LuacuitRuntimeSession(
                        warmVm.globals(),
                        invocation.effectiveSchema(),
                        invocation.frame(),
                        invocation.budget()
                );
                sessionRef.set(session);
                configureWatcher(watcher, invocation, safeHandle);
            }
            // A program without loop still completes and publishes whatever session.finish
            // returns.
            LuaValue loop = warmVm.loop();
            if (!loop.isnil()) {
                loop.call();
            }
            return LuacuitExecutionResult.completed(session.finish());
        } catch (LuacuitInterruptedError interrupted) {
            // Every failure path clears the warm VM, so Lua state left after a failure is not
            // reused.
            invocation.warmVmState().clear();
            return LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.CANCELLED,
                    LuacuitDiagnosticKind.CANCELLED,
                    interrupted.getMessage()
            );
        } catch (LuacuitBudgetExceededError budgetError) {
            invocation.warmVmState().clear();
            // Timeouts and instruction-limit hits map to TIMED_OUT and any other budget kind maps
            // to FAULTED; the diagnostic keeps the budget error's own kind.
            LuacuitExecutionStatus resolvedStatus = switch (budgetError.kind()) {
                case TIMEOUT, INSTRUCTION_LIMIT -> LuacuitExecutionStatus.TIMED_OUT;
                default -> LuacuitExecutionStatus.FAULTED;
            };
            return LuacuitExecutionResult.singleDiagnostic(
                    resolvedStatus,
                    budgetError.kind(),
                    budgetError.getMessage()
            );
        } catch (LuaError luaError) {
            invocation.warmVmState().clear();
            // Other Lua errors are turned into a result by LuacuitRuntimeErrors.
            return LuacuitRuntimeErrors.classifyLuaError(luaError);
        } catch (IllegalArgumentException illegalArgument) {
            invocation.warmVmState().clear();
            // Reported as a RUNTIME_ERROR fault carrying the exception's message.
            return LuacuitExecutionResult.singleDiagnostic(
                    LuacuitExecutionStatus.FAULTED,
                    LuacuitDiagnosticKind.RUNTIME_ERROR,
                    illegalArgument.getMessage()
            );
        } catch (Throwable throwable) {
            invocation.warmVmState().clear();
            // A blank message falls back to the exception's simple class name.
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
            // The monitor stops after every run, including successful ones; a cached watcher is
            // started again by configureWatcher on the next warm call.
            if (watcher != null) {
                watcher.stopMonitor();
            }
            // Once cleared, a later interruptExecution on this handle does nothing for the
            // finished run.
            safeHandle.setWatcher(null);
            if (sessionRef != null) {
                // Cleared after each run, so the APIs held by a cached VM see no session between
                // calls.
                sessionRef.clear();
            }
        }
    }

    /**
     * Registers the watcher with the handle, then configures it from the budget and policy, and
     * only then starts the monitor.
     */
    private static void configureWatcher(
            LuacuitWatcherLib watcher,
            LuacuitExecutionInvocation invocation,
            LuacuitExecutionHandle handle
    ) {
        if (watcher == null) {
            return;
        }
        handle.setWatcher(watcher);
        watcher.configure(invocation.budget(), invocation.policy());
        watcher.startMonitor();
    }

}
