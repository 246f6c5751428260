package com.brabefen.synaxis.foundation.lua;

/**
 * Diagnostic kinds for failures of Lua script execution.
 *
 * <ul>
 *   <li>{@link #SYNTAX_ERROR} — code is malformed and cannot be parsed</li>
 *   <li>{@link #RUNTIME_ERROR} — code parsed but threw at runtime</li>
 *   <li>{@link #TIMEOUT} — code exceeded the configured wall-clock budget</li>
 *   <li>{@link #INSTRUCTION_LIMIT} — code exceeded the configured instruction budget</li>
 *   <li>{@link #MEMORY_LIMIT} — code exceeded the configured thread-allocation budget</li>
 * </ul>
 */
public enum SynaxisLuaDiagnosticKind {
  SYNTAX_ERROR,
  RUNTIME_ERROR,
  /**
   * TIMEOUT, INSTRUCTION_LIMIT and MEMORY_LIMIT are raised by SynaxisLuaWatcherLib through
   * SynaxisLuaBudgetExceededError.
   */
  TIMEOUT,
  INSTRUCTION_LIMIT,
  MEMORY_LIMIT
}
