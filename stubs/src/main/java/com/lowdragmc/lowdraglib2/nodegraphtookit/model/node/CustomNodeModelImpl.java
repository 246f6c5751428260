// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.CustomNodeModelImpl: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;

/** A node model whose options and ports are declared by a user Node. */
public class CustomNodeModelImpl extends NodeModel implements ICustomNodeModel {
    private Node node;

    /** Attaches the node and defines the model from it. */
    public void initCustomNode(Node node) {
        this.node = node;
        if (node != null) {
            node.setNodeModel(this);
        }
        defineNode();
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    protected void onDefineOptions(IOptionDefinitionContext context) {
        if (node != null) {
            node.onDefineOptions(context);
        }
    }

    @Override
    protected void onDefinePorts(IPortDefinitionContext context) {
        if (node != null) {
            node.onDefinePorts(context);
        }
    }
}
