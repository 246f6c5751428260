// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;

/**
 * A user node: subclasses declare options and ports; the node model it is attached to holds them.
 */
public class Node {
    private ICustomNodeModel nodeModel;

    /** The model this node is attached to, or null before it is placed in a graph. */
    public ICustomNodeModel getNodeModel() {
        return nodeModel;
    }

    public void setNodeModel(ICustomNodeModel nodeModel) {
        this.nodeModel = nodeModel;
    }

    /** Declares the node's options; runs before onDefinePorts. */
    public void onDefineOptions(IOptionDefinitionContext context) {
    }

    /** Declares the node's ports. */
    public void onDefinePorts(IPortDefinitionContext context) {
    }

    /** The NodeAttribute name of this node class, or its simple class name. */
    public String getNodeName() {
        var attribute = getClass().getAnnotation(NodeAttribute.class);
        return attribute != null ? attribute.name() : getClass().getSimpleName();
    }
}
