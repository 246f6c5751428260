/*
 * Compiles circuit definitions against the core component registry and checks the exact diagnostic
 * messages and their order. A circuit that has errors must be refused by the CircuitRuntime
 * constructor. A cycle made only of gates is reported as an error, while a cycle that passes
 * through a flip-flop compiles and runs. Bundle signals must match field for field, both when the
 * compiler checks links and when values are set at run time.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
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
import java.util.Map;

import org.junit.jupiter.api.Test;

class CircuitCompilerDiagnosticsTest {
    /**
     * One compiler serves all tests, and it knows every core component type.
     */
    private final CircuitCompiler compiler = new CircuitCompiler(CoreComponentTypes.createRegistry());
    private static final LogicGateConfig NOT = new LogicGateConfig(LogicGateMode.NOT);

    @Test
    void unknownTypesBadLinksAndSecondSourcesAreReportedAndTheRuntimeRefusesTheCircuit() {
        NodeId gate = new NodeId("gate");
        NodeId ghost = new NodeId("ghost");
        // The definition holds one error of each kind. A REAL input feeds a boolean AND input, and
        // gate.in1 gets a second source. A node of an unregistered type feeds the public output,
        // and one link targets a port the gate does not have.
        CircuitDefinition definition = new CircuitDefinition(
                List.of(PortDef.input("r", SignalType.REAL), PortDef.input("b", SignalType.BOOLEAN), PortDef.input("c", SignalType.BOOLEAN)),
                List.of(PortDef.output("o", SignalType.BOOLEAN)),
                List.of(new NodeDef(gate, LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.AND)),
                        new NodeDef(ghost, ComponentTypeId.of("synaxis:no_such_type"), null)),
                List.of(
                        new LinkDef(PortRef.publicInput("r"), PortRef.of(gate, "in0")),
                        new LinkDef(PortRef.publicInput("b"), PortRef.of(gate, "in1")),
                        new LinkDef(PortRef.publicInput("c"), PortRef.of(gate, "in1")),
                        new LinkDef(PortRef.of(ghost, "out"), PortRef.publicOutput("o")),
                        new LinkDef(PortRef.publicInput("b"), PortRef.of(gate, "nope"))));

        // compile does not throw on a bad definition; it returns a result that carries the
        // diagnostics.
        CompiledCircuit compiled = compiler.compile(definition);

        // The unknown node type is reported before any link, and link errors follow in link order.
        // Public ports print with the $inputs and $outputs prefixes. For gate.in1 the first
        // source, b, is kept and the later c is rejected. The messages are compared as exact
        // strings, so any change of wording fails this test.
        assertEquals(List.of(
                "Unknown component type synaxis:no_such_type on node ghost",
                "Type mismatch on link $inputs.r -> gate.in0: REAL to BOOLEAN",
                "Input gate.in1 already has source $inputs.b, cannot also connect $inputs.c",
                "Unknown source node: ghost",
                "Unknown target input: gate.nope"),
                compiled.diagnostics().stream().map(CircuitDiagnostic::message).toList());
        assertTrue(compiled.hasErrors());
        // Compiling still yields an object, but the runtime constructor throws
        // IllegalArgumentException for it.
        assertThrows(IllegalArgumentException.class, () -> new CircuitRuntime(compiled));
    }

    @Test
    void aLoopOfCombinationalGatesIsAnErrorButALoopThroughAFlipFlopRunsAsAnOscillator() {
        NodeId a = new NodeId("a");
        NodeId b = new NodeId("b");
        // Two NOT gates feed each other with no stateful node between them.
        CompiledCircuit loop = compiler.compile(new CircuitDefinition(List.of(), List.of(),
                List.of(new NodeDef(a, LogicGateComponent.ID, NOT), new NodeDef(b, LogicGateComponent.ID, NOT)),
                List.of(new LinkDef(PortRef.of(a, "out"), PortRef.of(b, "in0")),
                        new LinkDef(PortRef.of(b, "out"), PortRef.of(a, "in0")))));
        // The two-node cycle produces exactly one diagnostic, not one per node.
        assertEquals(List.of("Combinational loop detected"), loop.diagnostics().stream().map(CircuitDiagnostic::message).toList());
        // Every combinational node is still ordered once, even inside the loop.
        assertEquals(2, loop.combinationalOrder().size());

        NodeId not = new NodeId("not");
        NodeId ff = new NodeId("ff");
        // The NOT reads the flip-flop's output and feeds its value input, and the flip-flop also
        // drives q. Because the flip-flop holds state, this cycle compiles without errors.
        CompiledCircuit oscillator = compiler.compile(new CircuitDefinition(List.of(),
                List.of(PortDef.output("q", SignalType.BOOLEAN)),
                List.of(new NodeDef(not, LogicGateComponent.ID, NOT),
                        new NodeDef(ff, FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.D, ClockMode.EVERY_TICK, false))),
                List.of(new LinkDef(PortRef.of(ff, "out"), PortRef.of(not, "in0")),
                        new LinkDef(PortRef.of(not, "out"), PortRef.of(ff, "value")),
                        new LinkDef(PortRef.of(ff, "out"), PortRef.publicOutput("q")))));
        assertFalse(oscillator.hasErrors(), () -> "diagnostics: " + oscillator.diagnostics());

        CircuitRuntime runtime = new CircuitRuntime(oscillator);
        StringBuilder trace = new StringBuilder();
        // Each of four ticks appends q as 1 or 0. The expected trace shows q reading 1 after the
        // first tick and then inverting on every tick.
        for (int tick = 0; tick < 4; tick++) {
            runtime.tick(EvalContext.GAME_TICK);
            trace.append(((SignalValue.Bool) runtime.output("q")).value() ? '1' : '0');
        }
        assertEquals("1010", trace.toString());
    }

    @Test
    void bundleSignalsMustMatchFieldForField() {
        // The two bundle types share the "on" field, but only the first one has "at".
        SignalType state = SignalType.bundle(Map.of("on", SignalType.BOOLEAN, "at", SignalType.VEC3));
        SignalType other = SignalType.bundle(Map.of("on", SignalType.BOOLEAN));
        // Linking the two-field bundle to the one-field output is rejected. The message names only
        // BUNDLE on both sides and gives no field detail.
        CompiledCircuit mismatch = compiler.compile(new CircuitDefinition(
                List.of(PortDef.input("s", state)), List.of(PortDef.output("o", other)), List.of(),
                List.of(new LinkDef(PortRef.publicInput("s"), PortRef.publicOutput("o")))));
        assertEquals(List.of("Type mismatch on link $inputs.s -> $outputs.o: BUNDLE to BUNDLE"),
                mismatch.diagnostics().stream().map(CircuitDiagnostic::message).toList());

        // The same bundle type on both ends compiles into a direct pass-through from input to
        // output.
        CircuitRuntime passThrough = new CircuitRuntime(compiler.compile(new CircuitDefinition(
                List.of(PortDef.input("s", state)), List.of(PortDef.output("o", state)), List.of(),
                List.of(new LinkDef(PortRef.publicInput("s"), PortRef.publicOutput("o"))))));
        SignalValue value = new SignalValue.Bundle(Map.of("on", new SignalValue.Bool(true), "at", new SignalValue.Vec3(1, 2, 3)));
        // No tick runs before output is read, so a direct link from a public input to a public
        // output shows the value as soon as it is set.
        passThrough.setInput("s", value);
        assertEquals(value, passThrough.output("o"));
        // setInput checks the value against the port's bundle type. A missing field and a field of
        // the wrong signal type both throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> passThrough.setInput("s",
                new SignalValue.Bundle(Map.of("on", new SignalValue.Bool(true)))));
        assertThrows(IllegalArgumentException.class, () -> passThrough.setInput("s",
                new SignalValue.Bundle(Map.of("on", new SignalValue.Real(1), "at", new SignalValue.Vec3(1, 2, 3)))));
    }
}
