/*
 * Runs the smallest complete path through the engine: a registry holding only two component types,
 * a definition, a compile with no diagnostics, and one tick. Two real constants feed a two-input
 * weighted sum, and the sum's output is wired to a public output that the test reads back.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoundedFamilySupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CircuitRuntimeTest {
    @Test
    void twoConstantsFeedAWeightedSumThatReachesThePublicOutput() {
        // The registry needs only the types the definition names, so the compiler can be tested
        // without the core set.
        ComponentRegistry registry = new ComponentRegistry()
                .register(new RealConstantComponent())
                .register(new WeightedSumComponent());
        NodeId a = new NodeId("a");
        NodeId b = new NodeId("b");
        NodeId sum = new NodeId("sum");
        // There are no public inputs, because every value comes from the constants. The sum is in
        // REAL mode with two inputs, and its weights 0.5 and 2.0 apply in input-index order.
        CircuitDefinition definition = new CircuitDefinition(
                List.of(),
                List.of(PortDef.output("result", SignalType.REAL)),
                List.of(
                        new NodeDef(a, RealConstantComponent.ID, new RealConstantConfig(2.0d)),
                        new NodeDef(b, RealConstantComponent.ID, new RealConstantConfig(3.0d)),
                        new NodeDef(sum, WeightedSumComponent.ID, new WeightedSumConfig(WeightedSignalMode.REAL, 2, List.of(0.5d, 2.0d)))),
                List.of(
                        new LinkDef(PortRef.of(a, "out"), PortRef.of(sum, BoundedFamilySupport.inputName(0))),
                        new LinkDef(PortRef.of(b, "out"), PortRef.of(sum, BoundedFamilySupport.inputName(1))),
                        new LinkDef(PortRef.of(sum, "out"), PortRef.publicOutput("result"))));

        // On failure the supplier prints the diagnostics; it is only evaluated when the assertion
        // fails.
        CompiledCircuit compiled = new CircuitCompiler(registry).compile(definition);
        assertFalse(compiled.hasErrors(), () -> "diagnostics: " + compiled.diagnostics());

        // A single tick evaluates the constants and the sum, so the result can be read straight
        // after.
        CircuitRuntime runtime = new CircuitRuntime(compiled);
        runtime.tick(EvalContext.GAME_TICK);

        // 2 * 0.5 + 3 * 2 = 7
        assertEquals(new SignalValue.Real(7.0d), runtime.output("result"));
    }
}
