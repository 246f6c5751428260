/*
 * Builds a runnable circuit that holds one builtin component node, for use in tests. It asks the
 * core registry for the type's schema under the given config and exposes each schema port as a
 * public port of the same name, linked straight to the node. It then compiles that definition and
 * fails the test if the compiler reports errors. The constants give the node id and the two
 * boolean values that tests feed in and compare against.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitCompiler;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitRuntime;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CompiledCircuit;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.ArrayList;
import java.util.List;

/** Test-side circuit of one builtin node, shared by the combinational and temporal builtin tests. */
final class SingleNodeCircuit {
    static final NodeId NODE = new NodeId("n");
    static final SignalValue T = new SignalValue.Bool(true);
    static final SignalValue F = new SignalValue.Bool(false);

    private SingleNodeCircuit() {
    }

    /** One node whose every port is wired to a public port of the same name. */
    static CircuitRuntime single(ComponentTypeId type, ComponentConfig config) {
        ComponentRegistry registry = CoreComponentTypes.createRegistry();
        // The schema depends on the config, so the wired ports change with it. For example, a
        // flip-flop in EVERY_TICK mode has only a "value" input, so no "clk" public input is
        // created.
        ComponentSchema schema = registry.require(type).schema(config);
        List<LinkDef> links = new ArrayList<>();
        // Inputs are linked from public to node and outputs from node to public, so the circuit's
        // public ports match the schema's ports name for name.
        schema.inputs().forEach(p -> links.add(new LinkDef(PortRef.publicInput(p.name()), PortRef.of(NODE, p.name()))));
        schema.outputs().forEach(p -> links.add(new LinkDef(PortRef.of(NODE, p.name()), PortRef.publicOutput(p.name()))));
        CompiledCircuit compiled = new CircuitCompiler(registry).compile(new CircuitDefinition(
                schema.inputs(), schema.outputs(), List.of(new NodeDef(NODE, type, config)), links));
        // The message supplier runs only on failure, and it lists the compiler's diagnostics.
        assertFalse(compiled.hasErrors(), () -> "diagnostics: " + compiled.diagnostics());
        return new CircuitRuntime(compiled);
    }
}
