// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IInputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;

/** What a node uses to declare its ports while it is (re)defined. */
public interface IPortDefinitionContext {
    IInputPortBuilder addInputPort(String portId, TypeHandle type);

    IOutputPortBuilder addOutputPort(String portId, TypeHandle type);

    NodeModel getNodeModel();
}
