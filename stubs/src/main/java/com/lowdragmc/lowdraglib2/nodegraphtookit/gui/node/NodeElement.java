// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;

import java.util.ArrayList;
import java.util.List;

/** The element of a node: its parts (title, options, ports), built from buildPartList. */
public class NodeElement extends GraphElement<AbstractNodeModel> {
    protected final List<UIElement> parts = new ArrayList<>();
    protected NodeTitleElement nodeTittle;
    protected PortContainerElement portContainerElement;
    protected UIElement nodeOptionContainer;

    public NodeElement(AbstractNodeModel nodeModel) {
        super(nodeModel);
    }

    @Override
    protected void buildUI() {
        parts.clear();
        buildPartList();
        for (UIElement part : parts) {
            addChild(part);
        }
    }

    /** Adds the parts: a title, and a port container for nodes with ports. */
    protected void buildPartList() {
        parts.add(nodeTittle = new NodeTitleElement(getModel()));
        if (getModel() instanceof PortNodeModel portNode) {
            parts.add(portContainerElement = new PortContainerElement(portNode, PortContainerElement.HORIZONTAL_PORT_FILTER));
        }
    }

    public List<UIElement> getParts() {
        return List.copyOf(parts);
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        var position = getModel().getPosition();
        layout(layout -> layout.left(position.x).top(position.y));
        for (UIElement part : parts) {
            if (part instanceof ModelElement element) {
                element.updateUIFromModel(visitor);
            }
        }
    }
}
