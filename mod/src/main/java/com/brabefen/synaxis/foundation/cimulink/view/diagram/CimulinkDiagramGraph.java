/*
 * Node graph for the diagram, whose model is the CimulinkDiagramGraphModel built by
 * createGraphModel; fromSnapshot creates the graph and loads a view snapshot into that model.
 * Actions are stored with NOOP in place of null. The graph declares no node classes of its own and
 * uses the signal types from SynaxisLdGraphTypes.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.List;

public final class CimulinkDiagramGraph extends Graph {
    private final CimulinkDiagramGraphModel.Actions actions;

    public CimulinkDiagramGraph(CimulinkDiagramGraphModel.Actions actions) {
        // A null actions argument becomes NOOP, so actions() never yields null.
        this.actions = actions == null ? CimulinkDiagramGraphModel.Actions.NOOP : actions;
    }

    public static CimulinkDiagramGraph fromSnapshot(
            CimulinkViewSnapshot snapshot,
            CimulinkDiagramGraphModel.Actions actions
    ) {
        var graph = new CimulinkDiagramGraph(actions);
        graph.model().loadSnapshot(snapshot);
        return graph;
    }

    CimulinkDiagramGraphModel.Actions actions() {
        return actions == null ? CimulinkDiagramGraphModel.Actions.NOOP : actions;
    }

    public CimulinkDiagramGraphModel model() {
        // createGraphModel is the only model factory here and returns a CimulinkDiagramGraphModel,
        // which is what this cast expects.
        return (CimulinkDiagramGraphModel) graphModel;
    }

    @Override
    protected CustomGraphModelImpl createGraphModel() {
        return new CimulinkDiagramGraphModel(this);
    }

    @Override
    public List<Class<? extends Node>> getSupportNodes() {
        return List.of();
    }

    @Override
    public List<TypeHandle> getSupportTypes() {
        return SynaxisLdGraphTypes.SIGNAL_TYPES;
    }
}
