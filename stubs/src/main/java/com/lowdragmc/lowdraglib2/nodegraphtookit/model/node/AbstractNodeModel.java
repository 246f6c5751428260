// Stand-in for LDLib2: com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel, a plain placeholder written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

public class AbstractNodeModel {
}
