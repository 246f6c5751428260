/*
 * A Lua error raised when a run passes a budget limit; it carries the diagnostic kind so callers
 * can tell which limit was hit.
 */
package com.brabefen.synaxis.foundation.lua;

import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

public final class SynaxisLuaBudgetExceededError extends LuaError {
  private final SynaxisLuaDiagnosticKind kind;

  public SynaxisLuaBudgetExceededError(SynaxisLuaDiagnosticKind kind, String message) {
    super(message);
    this.kind = kind;
  }

  public SynaxisLuaDiagnosticKind kind() {
    return kind;
  }
}
