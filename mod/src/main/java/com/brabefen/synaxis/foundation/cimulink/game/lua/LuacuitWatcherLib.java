/*
 * Enforces instruction, wall-clock and allocated-memory budgets on a Lua run through the debug
 * library's per-instruction hook. Callers configure limits, call startMonitor on the thread that
 * runs the Lua code, then call stopMonitor; budget checks happen only while monitoring is on.
 * interruptExecution can come from another thread through the volatile flag and makes the next
 * instruction throw, whether or not monitoring is on. The counter and start values are plain
 * fields written by startMonitor and read by onInstruction.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.sun.management.ThreadMXBean;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.DebugLib;

import java.lang.management.ManagementFactory;

public final class LuacuitWatcherLib extends DebugLib {
    /**
     * Null when the platform bean is not the com.sun extension, which turns off allocation checks.
     */
    private final ThreadMXBean threadMXBean;
    private volatile boolean interrupted = false;
    private volatile boolean monitoring = false;
    private int maxInstructions = Integer.MAX_VALUE;
    private int instructionCount = 0;
    private long maxNanos = Long.MAX_VALUE;
    private long startTime = 0;
    private long startAllocatedBytes = -1;
    private long maxAllocatedBytes = Long.MAX_VALUE;
    private int timeCheckInterval = 100;
    private int allocationCheckInterval = 1000;

    public LuacuitWatcherLib() {
        ThreadMXBean bean = null;
        if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean candidate) {
            bean = candidate;
            if (bean.isThreadAllocatedMemorySupported()) {
                bean.setThreadAllocatedMemoryEnabled(true);
            }
        }
        this.threadMXBean = bean;
    }

    public void configure(LuacuitBudget budget) {
        configure(budget, LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT);
    }

    public void configure(LuacuitBudget budget, LuacuitEffectiveExecutionPolicy policy) {
        LuacuitBudget safeBudget = budget == null ? LuacuitBudget.DEFAULT : budget;
        LuacuitEffectiveExecutionPolicy safePolicy = policy == null
                ? LuacuitEffectiveExecutionPolicy.DEFAULT_ASYNC_WAIT
                : policy;
        this.maxInstructions = safeBudget.maxInstructions();
        // Milliseconds become nanoseconds, and values at or above Long.MAX_VALUE / 1,000,000
        // saturate to Long.MAX_VALUE instead of overflowing; the policy's own cap then wins if it
        // is smaller.
        long budgetMaxNanos = safeBudget.maxWallClockMillis() >= Long.MAX_VALUE / 1_000_000L
                ? Long.MAX_VALUE
                : safeBudget.maxWallClockMillis() * 1_000_000L;
        this.maxNanos = Math.min(budgetMaxNanos, safePolicy.maxExecutionNanos());
        this.maxAllocatedBytes = safeBudget.maxAllocatedBytes();
        // TRUSTED_LIGHT reads the clock every 1000 instructions and never checks allocation; other
        // levels check time every 100 instructions and allocation every 1000.
        if (safePolicy.trustLevel() == LuacuitTrustLevel.TRUSTED_LIGHT) {
            this.timeCheckInterval = 1000;
            this.allocationCheckInterval = 0;
        } else {
            this.timeCheckInterval = 100;
            this.allocationCheckInterval = 1000;
        }
    }

    public void startMonitor() {
        this.instructionCount = 0;
        this.startTime = System.nanoTime();
        if (threadMXBean != null && threadMXBean.isThreadAllocatedMemoryEnabled()) {
            // Allocation is measured as growth from this per-thread baseline, so only bytes this
            // thread allocates after the start count; -1 turns the memory check off.
            this.startAllocatedBytes = threadMXBean.getThreadAllocatedBytes(Thread.currentThread().getId());
        } else {
            this.startAllocatedBytes = -1;
        }
        this.interrupted = false;
        this.monitoring = true;
    }

    public void stopMonitor() {
        this.monitoring = false;
    }

    void interruptExecution() {
        this.interrupted = true;
    }

    @Override
    public void onInstruction(int pc, Varargs v, int top) {
        // The flag is cleared before throwing, so one interrupt stops execution only once.
        if (interrupted) {
            interrupted = false;
            throw new LuacuitInterruptedError("Luacuit execution interrupted");
        }
        if (!monitoring) return;

        this.instructionCount++;

        // The test is strictly greater, so with a limit of 1000, instruction 1000 runs and 1001
        // throws.
        if (this.instructionCount > maxInstructions) {
            throw new LuacuitBudgetExceededError(
                    LuacuitDiagnosticKind.INSTRUCTION_LIMIT,
                    "Luacuit exceeded the instruction limit (" + maxInstructions + ")"
            );
        }

        // The clock is read only on multiples of the interval, so with an interval of 100 an
        // overrun can be noticed up to 99 instructions late.
        if (timeCheckInterval > 0 && this.instructionCount % timeCheckInterval == 0) {
            long elapsed = System.nanoTime() - startTime;
            if (elapsed > maxNanos) {
                throw new LuacuitBudgetExceededError(
                        LuacuitDiagnosticKind.TIMEOUT,
                        "Luacuit exceeded the wall-clock limit (" + (maxNanos / 1_000_000L) + " ms)"
                );
            }
        }

        if (allocationCheckInterval > 0 && threadMXBean != null && startAllocatedBytes >= 0 && instructionCount % allocationCheckInterval == 0) {
            long allocated = threadMXBean.getThreadAllocatedBytes(Thread.currentThread().getId()) - startAllocatedBytes;
            if (allocated > maxAllocatedBytes) {
                throw new LuacuitBudgetExceededError(
                        LuacuitDiagnosticKind.MEMORY_LIMIT,
                        "Luacuit exceeded the allocated-memory limit (" + maxAllocatedBytes + " bytes)"
                );
            }
        }
    }
}
