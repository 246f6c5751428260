/*
 * Builds ready-made circuit blueprints: one whose public "out" port carries a fixed real value,
 * and one that wires a public "in" port straight to "out". Both build a CircuitDefinition, give it
 * a layout and wrap it in a CircuitBlueprint with the leading argument 1. The name always goes
 * through normalizeName first.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.List;
import java.util.Map;

public final class CircuitDraftTemplates {
    private CircuitDraftTemplates() {
    }

    /**
     * A single node with id "real_constant" holds the value in a RealConstantConfig. Its OUT port
     * is linked to the public output "out", and the layout pins that node at (32, 32) with no link
     * waypoints.
     */
    public static CircuitBlueprint realConstant(String name, double value) {
        NodeId source = new NodeId("real_constant");
        CircuitDefinition definition = new CircuitDefinition(
                java.util.List.of(),
                java.util.List.of(PortDef.output("out", SignalType.REAL)),
                java.util.List.of(new NodeDef(source, RealConstantComponent.ID, new RealConstantConfig(value))),
                java.util.List.of(new LinkDef(PortRef.of(source, RealConstantComponent.OUT.name()), PortRef.publicOutput("out")))
        );
        GraphLayout layout = new GraphLayout(Map.of(source, new GraphLayout.Position(32, 32)), Map.of());
        return new CircuitBlueprint(1, normalizeName(name), definition, layout);
    }

    /**
     * There are no nodes; the only link joins the public input to the public output, so there is
     * nothing to place and the layout is empty.
     */
    public static CircuitBlueprint realPassthrough(String name) {
        CircuitDefinition definition = new CircuitDefinition(
                java.util.List.of(PortDef.input("in", SignalType.REAL)),
                java.util.List.of(PortDef.output("out", SignalType.REAL)),
                java.util.List.of(),
                java.util.List.of(new LinkDef(PortRef.publicInput("in"), PortRef.publicOutput("out")))
        );
        return new CircuitBlueprint(1, normalizeName(name), definition, GraphLayout.empty());
    }

    /**
     * A null or whitespace-only name becomes "Circuit"; any other name is trimmed, so "  Gain "
     * becomes "Gain".
     */
    private static String normalizeName(String name) {
        return name == null || name.isBlank() ? "Circuit" : name.trim();
    }

}
