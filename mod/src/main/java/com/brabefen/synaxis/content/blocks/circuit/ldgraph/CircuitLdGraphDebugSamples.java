/*
 * Builds small sample circuit graphs for debugging the editor. phaseOneSample places nodes
 * straight into a fresh graph's model. phaseTwoSample goes through phaseTwoBlueprintSample and
 * CircuitLdGraphBlueprintAdapter.fromBlueprint, so it also exercises the blueprint-to-graph path.
 * emptyGraph gives a graph with no nodes.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicInputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicOutputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealConstantLdNode;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Map;

import org.joml.Vector2f;

public final class CircuitLdGraphDebugSamples {
    private CircuitLdGraphDebugSamples() {}

    /**
     * Places a real public input, a real constant and a real public output at fixed positions,
     * then wires the constant's "out" port to the output's "in" port. The public input is left
     * unwired.
     */
    public static CircuitLdGraph phaseOneSample() {
        var graph = new CircuitLdGraph();
        CustomGraphModelImpl model = graph.graphModel;
        model.createNodeModel(PublicInputLdNode.create(SignalType.REAL), new Vector2f(40, 40));
        NodeModel constant = model.createNodeModel(new RealConstantLdNode(), new Vector2f(40, 170));
        NodeModel output = model.createNodeModel(PublicOutputLdNode.create(SignalType.REAL), new Vector2f(320, 120));
        PortModel constantOut = (PortModel) constant.getOutputsById().get("out");
        PortModel outputIn = (PortModel) output.getInputsById().get("in");
        // The wire is only made when both port ids resolve, so a renamed port yields an unwired
        // graph instead of a NullPointerException.
        if (constantOut != null && outputIn != null) {
            model.createWire(outputIn, constantOut);
        }
        return graph;
    }

    public static CircuitLdGraph emptyGraph() {
        return new CircuitLdGraph();
    }

    public static CircuitLdGraph phaseTwoSample() {
        return CircuitLdGraphBlueprintAdapter.fromBlueprint(phaseTwoBlueprintSample());
    }

    /**
     * Builds a format-1 blueprint with one real input "in", one real output "out" and a constant
     * node "value" of 1.0 whose "out" port feeds the public output. The layout gives each node a
     * 3x2 size (for example, the constant sits at (1, 5)) and keys the public port nodes by
     * public_input_in and public_output_out, which are not among the node definitions. Only the
     * constant gets a summary.
     */
    public static CircuitBlueprint phaseTwoBlueprintSample() {
        var inputLayout = new NodeId("public_input_in");
        var outputLayout = new NodeId("public_output_out");
        var constant = new NodeId("value");
        return new CircuitBlueprint(
                1,
                "LDGraph Sample",
                new CircuitDefinition(
                        List.of(PortDef.input("in", SignalType.REAL)),
                        List.of(PortDef.output("out", SignalType.REAL)),
                        List.of(new NodeDef(constant, RealConstantComponent.ID, new RealConstantConfig(1.0))),
                        List.of(new LinkDef(PortRef.of(constant, "out"), PortRef.publicOutput("out")))
                ),
                new GraphLayout(Map.of(inputLayout, new GraphLayout.Position(1, 1),
                        constant, new GraphLayout.Position(1, 5),
                        outputLayout, new GraphLayout.Position(10, 4)),
                        Map.of(inputLayout, new GraphLayout.Size(3, 2),
                                constant, new GraphLayout.Size(3, 2),
                                outputLayout, new GraphLayout.Size(3, 2)),
                        Map.of(),
                        Map.of(constant, "sample constant"))
        );
    }
}
