/*
 * Checks that a Lua loop which never returns is stopped by the instruction budget. It compiles a
 * script under a small budget and runs it once with a fresh warm-VM holder. It expects a TIMED_OUT
 * status, exactly one instruction-limit diagnostic, and a warm-VM holder left empty.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LuacuitBudgetLimitTest {
    /** DEFAULT limits, but only 20 000 instructions per run. */
    private static final LuacuitBudget SMALL = new LuacuitBudget(320 * 1024, 20_000, 60_000L, 24_000L, 8_000L,
            64L * 1024L * 1024L, 128, 128, 128, 128, 128, 128);

    @Test
    void aLoopThatNeverEndsTimesOutWithAnInstructionLimitDiagnosticAndDropsTheWarmVm() {
        LuacuitPreparedProgram prepared = new LuacuitDefinitionCompiler().compile(new LuacuitProgram("""
                function define()
                  defineOutput.real("x")
                end
                function loop()
                  local n = 0
                  while true do n = n + 1 end
                end
                """), SMALL);
        // A fresh warm-VM holder. It must be empty after the timeout, so a later run does not
        // reuse the interrupted VM.
        LuacuitWarmVmState warmVm = new LuacuitWarmVmState();

        // The invocation sets only the prepared program, the budget and the warm VM, passing null
        // for the rest and for the second argument of execute.
        LuacuitExecutionResult result = new LuacuitExecutionEngine()
                .execute(new LuacuitExecutionInvocation(prepared, null, null, SMALL, warmVm, null), null);

        assertEquals(LuacuitExecutionStatus.TIMED_OUT, result.status());
        // Mapping to kinds checks both that exactly one diagnostic was raised and that it is
        // INSTRUCTION_LIMIT.
        assertEquals(List.of(LuacuitDiagnosticKind.INSTRUCTION_LIMIT), result.diagnostics().stream().map(LuacuitDiagnostic::kind).toList());
        assertTrue(warmVm.current().isEmpty());
    }
}
