/*
 * Wraps a node-graph Graph around a CimulinkCircuitLayerGraphModel to show one circuit layer. The
 * model comes from createGraphModel and is filled from a CircuitLayerSnapshot by fromSnapshot
 * after construction. An Actions callback, replaced by NOOP when null, is kept for the model to
 * reach through the package-private actions(). The graph offers no node classes of its own and
 * uses the signal types as its port types.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.brabefen.synaxis.foundation.cimulink.view.circuit.CircuitLayerSnapshot;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.List;

public final class CimulinkCircuitLayerGraph extends Graph {
    private final CimulinkCircuitLayerGraphModel.Actions actions;

    public CimulinkCircuitLayerGraph() {
        this(CimulinkCircuitLayerGraphModel.Actions.NOOP);
    }

    public CimulinkCircuitLayerGraph(CimulinkCircuitLayerGraphModel.Actions actions) {
        // A null argument becomes NOOP, so callers of actions() never need a null check.
        this.actions = actions == null ? CimulinkCircuitLayerGraphModel.Actions.NOOP : actions;
    }

    public static CimulinkCircuitLayerGraph fromSnapshot(CircuitLayerSnapshot snapshot) {
        return fromSnapshot(snapshot, CimulinkCircuitLayerGraphModel.Actions.NOOP);
    }

    public static CimulinkCircuitLayerGraph fromSnapshot(CircuitLayerSnapshot snapshot, CimulinkCircuitLayerGraphModel.Actions actions) {
        CimulinkCircuitLayerGraph graph = new CimulinkCircuitLayerGraph(actions);
        // The snapshot is loaded only after the constructor returns, through the model created by
        // createGraphModel.
        graph.model().loadSnapshot(snapshot);
        return graph;
    }

    CimulinkCircuitLayerGraphModel.Actions actions() {
        // This repeats the constructor's NOOP fallback as a second guard.
        return actions == null ? CimulinkCircuitLayerGraphModel.Actions.NOOP : actions;
    }

    public CimulinkCircuitLayerGraphModel model() {
        // The cast holds because createGraphModel always returns this model type.
        return (CimulinkCircuitLayerGraphModel) graphModel;
    }

    @Override
    protected CustomGraphModelImpl createGraphModel() {
        return new CimulinkCircuitLayerGraphModel(this);
    }

    @Override
    public List<Class<? extends Node>> getSupportNodes() {
        // An empty list offers no node classes beyond what the model loads.
        return List.of();
    }

    @Override
    public List<TypeHandle> getSupportTypes() {
        return SynaxisLdGraphTypes.SIGNAL_TYPES;
    }
}
