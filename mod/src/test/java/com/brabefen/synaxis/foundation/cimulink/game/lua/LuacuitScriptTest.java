/*
 * Exercises the Lua scripting path from source to results. The script's define function is
 * compiled into a port schema, its loop function runs on the execution engine, and the outputs and
 * state are read back. The adder test runs twice on one warm VM and carries each run's state
 * upserts into the next input frame. The physics test hands a physics snapshot to the script, and
 * the last test checks that a syntax error fails compilation with a typed diagnostic.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class LuacuitScriptTest {
    /**
     * ADDER declares two real inputs, "a" with a default of 2, and two outputs. Its loop writes
     * the sum, builds the vec3 from a Lua table with x, y and z fields, and counts its runs in
     * state under "runs".
     */
    private static final String ADDER = """
            function define()
              defineInput.real("a", 2)
              defineInput.real("b")
              defineOutput.real("sum")
              defineOutput.vec3("offset")
            end

            function loop()
              local sum = input.real("a") + input.real("b")
              output.real("sum", sum)
              output.vec3("offset", {x = sum, y = 0, z = -1})
              state.set("runs", (state.get("runs") or 0) + 1)
            end
            """;

    @Test
    void definedPortsAreComputedByTheLoopOnAWarmVm() {
        LuacuitPreparedProgram prepared = new LuacuitDefinitionCompiler().compile(new LuacuitProgram(ADDER));
        // Input ports are listed in the order the define calls declared them.
        assertEquals(List.of("a", "b"), prepared.schema().inputs().stream().map(PortDef::name).toList());

        LuacuitExecutionEngine engine = new LuacuitExecutionEngine();
        LuacuitWarmVmState warmVm = new LuacuitWarmVmState();
        LuacuitStateSnapshot state = LuacuitStateSnapshot.EMPTY;
        LuacuitExecutionResult result = null;
        // Two runs: the second reuses the warm VM and sees the state the first one wrote.
        for (int run = 0; run < 2; run++) {
            // Only b is supplied. Each run gets a state snapshot built from the previous run's
            // upserts, starting from EMPTY.
            LuacuitInputFrame frame = new LuacuitInputFrame(null, Map.of("b", new SignalValue.Real(5.0d)), state, null);
            LuacuitExecutionResult current = engine.execute(new LuacuitExecutionInvocation(prepared, null, frame, null, warmVm, null), null);
            assertEquals(LuacuitExecutionStatus.READY, current.status(), () -> "diagnostics: " + current.diagnostics());
            result = current;
            // The next snapshot is built from this run's upserts alone.
            state = new LuacuitStateSnapshot(result.outputFrame().statePatch().upserts());
        }

        assertTrue(warmVm.current().isPresent());
        // a keeps its declared default 2, b comes from the frame.
        assertEquals(new SignalValue.Real(7.0d), result.outputFrame().outputs().get("sum"));
        assertEquals(new SignalValue.Vec3(7.0d, 0.0d, -1.0d), result.outputFrame().outputs().get("offset"));
        // runs reads 2: on the first run state.get is nil, so 0 + 1 = 1, and on the second it sees
        // that 1, giving 1 + 1 = 2.
        assertEquals(new SignalValue.Real(2.0d), result.outputFrame().statePatch().upserts().get("runs"));
    }

    @Test
    void physValuesGoThroughPlainConstructorFunctions() {
        // The script binds Quaterniond and Vector3d as global functions that return plain tables
        // with x, y, z and w fields, and loop reads the phys results by those field names.
        LuacuitPreparedProgram prepared = new LuacuitDefinitionCompiler().compile(new LuacuitProgram("""
                Quaterniond = function(x, y, z, w) return {x = x, y = y, z = z, w = w} end
                Vector3d = function(x, y, z) return {x = x, y = y, z = z} end
                function define()
                  defineOutput.real("w")
                  defineOutput.real("px")
                end
                function loop()
                  output.real("w", phys.quaternionToWorld().w)
                  output.real("px", phys.position().x)
                end
                """));
        // The physics snapshot sets the position to (1.5, 0, 0) and passes null as its second
        // argument. The state argument of the frame is null as well.
        LuacuitInputFrame frame = new LuacuitInputFrame(null, Map.of(), null, null, new LuacuitPhysSnapshot(new Vector3d(1.5, 0, 0), null));
        LuacuitExecutionResult result = new LuacuitExecutionEngine()
                .execute(new LuacuitExecutionInvocation(prepared, null, frame, null, new LuacuitWarmVmState(), null), null);
        assertEquals(LuacuitExecutionStatus.READY, result.status(), () -> "diagnostics: " + result.diagnostics());
        // w reads 1.0 even though the snapshot's second argument is null, while px is the 1.5
        // taken from the snapshot position.
        assertEquals(new SignalValue.Real(1.0d), result.outputFrame().outputs().get("w"));
        assertEquals(new SignalValue.Real(1.5d), result.outputFrame().outputs().get("px"));
    }

    @Test
    void aSyntaxErrorIsReportedAsSyntaxError() {
        LuacuitCompilationException failure = assertThrows(
                LuacuitCompilationException.class,
                () -> new LuacuitDefinitionCompiler().compile(new LuacuitProgram("function loop( output.real('x', 1) end"))
        );
        assertEquals(LuacuitDiagnosticKind.SYNTAX_ERROR, failure.diagnostic().kind());
        // When the text is missing, the message itself is passed as the failure text.
        assertTrue(failure.diagnostic().message().contains("luacuit_define"), failure.diagnostic().message());
    }
}
