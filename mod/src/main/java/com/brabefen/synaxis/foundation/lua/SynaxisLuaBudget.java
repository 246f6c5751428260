/*
 * Immutable limits for one Lua run: source size in bytes, instructions executed, wall-clock
 * milliseconds, and bytes allocated by the thread.
 */
package com.brabefen.synaxis.foundation.lua;

public record SynaxisLuaBudget(
  int maxSourceBytes,
  int maxInstructions,
  long maxWallClockMillis,
  long maxAllocatedBytes
) {
  /**
   * 320 KiB (327,680 bytes) of source, 2,500,000 instructions, 250 ms, and 4 MiB (4,194,304 bytes)
   * of allocation.
   */
  public static final SynaxisLuaBudget DEFAULT = new SynaxisLuaBudget(
    320 * 1024,
    2_500_000,
    250L,
    4L * 1024L * 1024L
  );

  public SynaxisLuaBudget {
    if (maxSourceBytes <= 0) {
      throw new IllegalArgumentException("Lua source budget must be positive");
    }
    if (maxInstructions <= 0) {
      throw new IllegalArgumentException("Lua instruction budget must be positive");
    }
    if (maxWallClockMillis <= 0L) {
      throw new IllegalArgumentException("Lua wall-clock budget must be positive");
    }
    if (maxAllocatedBytes <= 0L) {
      throw new IllegalArgumentException("Lua allocation budget must be positive");
    }
  }
}
