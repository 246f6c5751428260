// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.ICustomNodeModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;

/** A node model backed by a user Node that defines its ports and options. */
public interface ICustomNodeModel {
    Node getNode();
}
