// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeTitleElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;

/** A node's title bar: a label showing the node's title. */
public class NodeTitleElement extends ModelElement {
    protected final AbstractNodeModel nodeModel;
    public final Label title = new Label();

    public NodeTitleElement(AbstractNodeModel nodeModel) {
        this.nodeModel = nodeModel;
        addChild(title);
        title.setText(nodeModel.getTitle());
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        title.setText(nodeModel.getTitle());
    }
}
