/*
 * Converts a blueprint to the editor graph and back, and checks that the circuit definition, the
 * name and the layout survive. The blueprint uses a weighted sum and a PID node, public ports
 * wired in and out, and a layout holding positions, a size and a summary.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CircuitLdGraphBlueprintAdapterTest {

    @Test
    void blueprintSurvivesTheEditorGraph() {
        NodeId sum = new NodeId("sum");
        NodeId pid = new NodeId("pid");
        // Every number is away from its default, so a field dropped or swapped by the conversion
        // would break the definition equality below. The two mode settings are copied from
        // DEFAULT.
        PidControllerConfig pidConfig = new PidControllerConfig(2.0, 0.5, 0.1, -3.0, 3.0, -1.0, 1.0, 0.01,
                PidControllerConfig.DEFAULT.derivativeMode(), PidControllerConfig.DEFAULT.antiWindupMode(), 0.2, 0.0, 0.3);
        // The sum has two inputs with weights 0.5 and -2.0, and only in0 is linked. The layout
        // gives positions to sum and to the graph node public_input_x, a size to sum, no entries
        // in the third map, and the summary "controller" to pid.
        CircuitBlueprint blueprint = new CircuitBlueprint(1, "round trip",
                new CircuitDefinition(
                        List.of(PortDef.input("x", SignalType.REAL)),
                        List.of(PortDef.output("y", SignalType.REAL)),
                        List.of(new NodeDef(sum, WeightedSumComponent.ID, new WeightedSumConfig(WeightedSignalMode.REAL, 2, List.of(0.5, -2.0))),
                                new NodeDef(pid, PidControllerComponent.ID, pidConfig)),
                        List.of(new LinkDef(PortRef.publicInput("x"), PortRef.of(sum, "in0")),
                                new LinkDef(PortRef.of(pid, "out"), PortRef.publicOutput("y")))),
                new GraphLayout(Map.of(sum, new GraphLayout.Position(4, 2), new NodeId("public_input_x"), new GraphLayout.Position(1, 2)),
                        Map.of(sum, new GraphLayout.Size(3, 2)), Map.of(), Map.of(pid, "controller")));

        // fromBlueprint builds the editor graph, and toBlueprint reads it back.
        CircuitBlueprint back = CircuitLdGraphBlueprintAdapter.toBlueprint(CircuitLdGraphBlueprintAdapter.fromBlueprint(blueprint));

        // Record equality covers the ports, the node ids, component ids and configs, and both
        // links.
        assertEquals(blueprint.definition(), back.definition());
        assertEquals(blueprint.name(), back.name());
        // Positions are checked only for the two entries given, so positions the adapter adds for
        // other nodes do not fail the test.
        assertEquals(new GraphLayout.Position(4, 2), back.layout().nodePositions().get(sum));
        assertEquals(new GraphLayout.Position(1, 2), back.layout().nodePositions().get(new NodeId("public_input_x")));
        // Sizes and summaries are compared as whole maps, so no entry may be added or lost.
        assertEquals(blueprint.layout().nodeSizes(), back.layout().nodeSizes());
        assertEquals(blueprint.layout().nodeSummaries(), back.layout().nodeSummaries());
    }
}
