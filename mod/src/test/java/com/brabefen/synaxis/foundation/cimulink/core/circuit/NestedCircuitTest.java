/*
 * Uses a whole circuit as one component inside another circuit. The inner definition is wrapped in
 * a CircuitComponentConfig and resolved through the circuit component type. The test checks that
 * its semantics and per-output dependencies come from the inner wiring. It checks that the outer
 * compile's dependency summary carries those dependencies through. Finally, it ticks the outer
 * runtime to show the inner gate and the inner flip-flop both running.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ClockMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.CoreComponentTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateMode;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NestedCircuitTest {
    /**
     * Shared boolean values, compared with equals against the runtime's outputs.
     */
    private static final SignalValue.Bool TRUE = new SignalValue.Bool(true);
    private static final SignalValue.Bool FALSE = new SignalValue.Bool(false);

    @Test
    void aCircuitNodeRunsItsInnerGatesAndStepsItsInnerFlipFlop() {
        // Inner circuit: x = a XOR b, and q is a T flip-flop toggled while a is high.
        NodeId xor = new NodeId("xor");
        NodeId toggle = new NodeId("toggle");
        // The inner public port names a, b, x and q become the port names of the node that wraps
        // this circuit.
        CircuitDefinition inner = new CircuitDefinition(
                List.of(PortDef.input("a", SignalType.BOOLEAN), PortDef.input("b", SignalType.BOOLEAN)),
                List.of(PortDef.output("x", SignalType.BOOLEAN), PortDef.output("q", SignalType.BOOLEAN)),
                List.of(new NodeDef(xor, LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.XOR)),
                        new NodeDef(toggle, FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.T, ClockMode.EVERY_TICK, false))),
                List.of(new LinkDef(PortRef.publicInput("a"), PortRef.of(xor, "in0")),
                        new LinkDef(PortRef.publicInput("b"), PortRef.of(xor, "in1")),
                        new LinkDef(PortRef.publicInput("a"), PortRef.of(toggle, "value")),
                        new LinkDef(PortRef.of(xor, "out"), PortRef.publicOutput("x")),
                        new LinkDef(PortRef.of(toggle, "out"), PortRef.publicOutput("q"))));

        ComponentRegistry registry = CoreComponentTypes.createRegistry();
        CircuitComponentConfig nestedConfig = new CircuitComponentConfig(inner);
        // Semantics are computed from the config, meaning from the inner definition, not fixed for
        // the type. That is why the same type can be both combinational and temporal.
        ComponentSemantics semantics = registry.require(CircuitComponentType.DEFAULT_ID).semantics(nestedConfig);
        // x reads a and b straight through; q only comes from the flip-flop's state.
        assertTrue(semantics.combinational());
        assertTrue(semantics.temporal());
        // Dependencies are keyed by output name and give the input names that each output reads
        // within the same tick.
        assertEquals(Set.of("a", "b"), semantics.immediateDependencies().get("x"));
        assertEquals(Set.of(), semantics.immediateDependencies().get("q"));

        NodeId sub = new NodeId("sub");
        // The outer circuit wraps a single node and links its ports by the inner names.
        CompiledCircuit outer = new CircuitCompiler(registry).compile(new CircuitDefinition(
                List.of(PortDef.input("a", SignalType.BOOLEAN), PortDef.input("b", SignalType.BOOLEAN)),
                List.of(PortDef.output("x", SignalType.BOOLEAN), PortDef.output("q", SignalType.BOOLEAN)),
                List.of(new NodeDef(sub, CircuitComponentType.DEFAULT_ID, nestedConfig)),
                List.of(new LinkDef(PortRef.publicInput("a"), PortRef.of(sub, "a")),
                        new LinkDef(PortRef.publicInput("b"), PortRef.of(sub, "b")),
                        new LinkDef(PortRef.of(sub, "x"), PortRef.publicOutput("x")),
                        new LinkDef(PortRef.of(sub, "q"), PortRef.publicOutput("q")))));
        assertFalse(outer.hasErrors(), () -> "diagnostics: " + outer.diagnostics());
        // The outer summary passes the inner dependencies through: outer x depends on a and b, and
        // outer q depends on neither.
        assertEquals(Set.of("a", "b"), outer.dependencySummary().immediateInputsFor("x"));
        assertEquals(Set.of(), outer.dependencySummary().immediateInputsFor("q"));

        // Tick 1 with a high and b low gives x = 1 XOR 0 = 1, and the toggle flips q to true.
        CircuitRuntime runtime = new CircuitRuntime(outer);
        runtime.setInput("a", TRUE);
        runtime.tick(EvalContext.GAME_TICK);
        assertEquals(TRUE, runtime.output("x"));
        assertEquals(TRUE, runtime.output("q"));

        // a stays high without being set again, so input values persist across ticks and the
        // toggle flips q back to false.
        runtime.tick(EvalContext.GAME_TICK);
        assertEquals(FALSE, runtime.output("q"));

        runtime.setInput("b", TRUE);
        // With a and b both high, x = 1 XOR 1 = 0, and q toggles to true again.
        runtime.tick(EvalContext.GAME_TICK);
        assertEquals(FALSE, runtime.output("x"));
        assertEquals(TRUE, runtime.output("q"));

        // With a low the toggle holds its state.
        runtime.setInput("a", FALSE);
        runtime.tick(EvalContext.GAME_TICK);
        // With a low and b still high, x = 0 XOR 1 = 1, and q keeps its earlier true.
        assertEquals(TRUE, runtime.output("x"));
        assertEquals(TRUE, runtime.output("q"));
        // nestedRuntime returns the inner runtime of a circuit node as a present Optional.
        assertTrue(runtime.nestedRuntime(sub).isPresent());
    }

}
