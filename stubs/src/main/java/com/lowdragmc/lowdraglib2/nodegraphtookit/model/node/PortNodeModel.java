// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import java.util.List;

/** A node that has ports. */
public abstract class PortNodeModel extends AbstractNodeModel {
    /** All the node's ports. */
    public abstract List<PortModel> getPorts();
}
