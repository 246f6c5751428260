/*
 * Marks wires whose two ports sit on one node and gives such wires their own loop element. The
 * static isSelfLoop checks also let the element decide whether to route a loop. createElementUI
 * returns null outside the client distribution, so the element class is only built on the client.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.wire;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.WireElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.WireModel;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class CircuitSelfLoopWireModel extends WireModel {
    public static boolean isSelfLoop(@Nullable WireModel wire) {
        return wire != null && isSelfLoop(wire.getFromPort(), wire.getToPort());
    }

    public static boolean isSelfLoop(@Nullable PortModel fromPort, @Nullable PortModel toPort) {
        // Nodes are compared by identity, and a null node never counts as a loop.
        return fromPort != null && toPort != null
                && fromPort.getNodeModel() != null
                && fromPort.getNodeModel() == toPort.getNodeModel();
    }

    @Override
    public @Nullable WireElement createElementUI() {
        if (FMLEnvironment.dist != Dist.CLIENT) return null;
        return new CircuitSelfLoopWireElement(this);
    }
}
