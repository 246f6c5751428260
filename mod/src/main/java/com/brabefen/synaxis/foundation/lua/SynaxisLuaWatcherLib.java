/*
 * Enforces a SynaxisLuaBudget through the per-instruction debug hook it inherits. configure stores
 * the limits. startMonitor resets the count and takes time and allocation baselines, and
 * onInstruction throws SynaxisLuaBudgetExceededError once a limit is passed. Allocation is
 * measured for the current thread, so startMonitor must run on the thread that runs the script.
 */
package com.brabefen.synaxis.foundation.lua;

import com.sun.management.ThreadMXBean;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.DebugLib;

import java.lang.management.ManagementFactory;

/**
 * A Lua library that monitors script execution and enforces instruction limits,
 * wall-clock time limits, and allocated memory limits.
 */
public final class SynaxisLuaWatcherLib extends DebugLib {

  private final ThreadMXBean threadMXBean;
  /**
   * Declared volatile so that a stopMonitor call from another thread is seen by the running hook.
   */
  private volatile boolean monitoring = false;
  private int maxInstructions = Integer.MAX_VALUE;
  private int instructionCount = 0;
  private long maxNanos = Long.MAX_VALUE;
  private long startTime = 0;
  private long startAllocatedBytes = -1;
  private long maxAllocatedBytes = Long.MAX_VALUE;

  public SynaxisLuaWatcherLib() {
    ThreadMXBean bean = null;
    // The allocation counter exists only on the com.sun.management form of the bean. Otherwise the
    // bean stays null and memory checks are skipped.
    if (ManagementFactory.getThreadMXBean() instanceof ThreadMXBean candidate) {
      bean = candidate;
      if (bean.isThreadAllocatedMemorySupported()) {
        bean.setThreadAllocatedMemoryEnabled(true);
      }
    }
    this.threadMXBean = bean;
  }

  public void configure(SynaxisLuaBudget budget) {
    SynaxisLuaBudget safeBudget = budget == null ? SynaxisLuaBudget.DEFAULT : budget;
    this.maxInstructions = safeBudget.maxInstructions();
    // Converts milliseconds to nanoseconds with an overflow guard: 250 ms gives 250,000,000 ns.
    // Values at or above Long.MAX_VALUE / 1,000,000 clamp to Long.MAX_VALUE.
    this.maxNanos = safeBudget.maxWallClockMillis() >= Long.MAX_VALUE / 1_000_000L
      ? Long.MAX_VALUE
      : safeBudget.maxWallClockMillis() * 1_000_000L;
    this.maxAllocatedBytes = safeBudget.maxAllocatedBytes();
  }

  /**
   * Starts monitoring the execution of the script.
   */
  public void startMonitor() {
    this.instructionCount = 0;
    this.startTime = System.nanoTime();
    if (this.threadMXBean != null && this.threadMXBean.isThreadAllocatedMemoryEnabled()) {
      this.startAllocatedBytes = this.threadMXBean.getThreadAllocatedBytes(Thread.currentThread().getId());
    } else {
      this.startAllocatedBytes = -1;
    }
    this.monitoring = true;
  }

  /**
   * Stops monitoring the execution of the script.
   */
  public void stopMonitor() {
    this.monitoring = false;
  }

  @Override
  public void onInstruction(int pc, Varargs v, int top) {
    if (!monitoring) return;

    instructionCount++;
    // Checked on every instruction; with the default limit of 2,500,000, the 2,500,001st
    // instruction throws.
    if (instructionCount > maxInstructions) {
      throw new SynaxisLuaBudgetExceededError(
        SynaxisLuaDiagnosticKind.INSTRUCTION_LIMIT,
        "Lua script exceeded the instruction limit (" + maxInstructions + ")"
      );
    }

    // Sample elapsed time periodically
    if (instructionCount % 100 == 0) {
      long elapsed = System.nanoTime() - startTime;
      if (elapsed > maxNanos) {
        throw new SynaxisLuaBudgetExceededError(
          SynaxisLuaDiagnosticKind.TIMEOUT,
          "Lua script exceeded the wall-clock limit (" + (maxNanos / 1_000_000L) + " ms)"
        );
      }
    }

    // Sample memory consumption periodically
    if (threadMXBean != null && startAllocatedBytes >= 0 && instructionCount % 1000 == 0) {
      long currentAllocated = threadMXBean.getThreadAllocatedBytes(Thread.currentThread().getId());
      long allocated = currentAllocated - startAllocatedBytes;
      if (allocated > maxAllocatedBytes) {
        throw new SynaxisLuaBudgetExceededError(
          SynaxisLuaDiagnosticKind.MEMORY_LIMIT,
          "Lua script exceeded the allocated-memory limit (" + maxAllocatedBytes + " bytes)"
        );
      }
    }
  }
}
