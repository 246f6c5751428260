/*
 * Builds circuit-graph logic gate nodes, one nested final subclass per LogicGateMode, each
 * registered under circuit/logic. A node's ports depend only on its mode: mode.inputCount()
 * boolean inputs named by BoundedFamilySupport.inputName, followed by a single boolean output
 * called out. No options are defined, so the input count cannot be changed per node.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoundedFamilySupport;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateMode;

import net.minecraft.network.chat.Component;

public abstract class LogicGateLdNode extends Node {
    private final LogicGateMode mode;

    protected LogicGateLdNode(LogicGateMode mode) {
        // Null falls back to AND, matching create, so mode is never null when ports are defined.
        this.mode = mode == null ? LogicGateMode.AND : mode;
    }

    public final LogicGateMode mode() {
        return mode;
    }

    /**
     * This is a switch expression with no default over the enum, so it compiles only while it
     * names every LogicGateMode constant. Each case returns the subclass whose constructor passes
     * the same mode, so create(m).mode() equals m for every non-null m.
     */
    public static LogicGateLdNode create(LogicGateMode mode) {
        LogicGateMode resolved = mode == null ? LogicGateMode.AND : mode;
        return switch (resolved) {
            case AND -> new And();
            case OR -> new Or();
            case NOT -> new Not();
            case XOR -> new Xor();
        };
    }

    public Component getDisplayName() {
        return CircuitLdGraphText.logicGate(mode);
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Input i gets the id BoundedFamilySupport.inputName(i) for i from 0 to inputCount minus
        // 1, and that id is reused as its display label; for a mode whose inputCount is 2, the
        // loop asks for inputName(0) and inputName(1).
        for (int i = 0; i < mode.inputCount(); i++) {
            String portId = BoundedFamilySupport.inputName(i);
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                    this,
                    portId,
                    TypeHandles.BOOL,
                    Component.literal(portId)
            );
        }
        ((IOutputPortBuilder) context.addOutputPort("out", TypeHandles.BOOL)
                .withDisplayName(Component.literal("out")))
                .build();
    }

    @NodeAttribute(name = "logic_and", group = "circuit/logic", graphTypes = CircuitLdGraph.class)
    public static final class And extends LogicGateLdNode {
        public And() {
            super(LogicGateMode.AND);
        }
    }

    @NodeAttribute(name = "logic_or", group = "circuit/logic", graphTypes = CircuitLdGraph.class)
    public static final class Or extends LogicGateLdNode {
        public Or() {
            super(LogicGateMode.OR);
        }
    }

    @NodeAttribute(name = "logic_not", group = "circuit/logic", graphTypes = CircuitLdGraph.class)
    public static final class Not extends LogicGateLdNode {
        public Not() {
            super(LogicGateMode.NOT);
        }
    }

    @NodeAttribute(name = "logic_xor", group = "circuit/logic", graphTypes = CircuitLdGraph.class)
    public static final class Xor extends LogicGateLdNode {
        public Xor() {
            super(LogicGateMode.XOR);
        }
    }
}
