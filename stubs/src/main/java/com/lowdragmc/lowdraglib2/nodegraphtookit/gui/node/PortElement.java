// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

/** The element of one port: a connector (where wires attach) and the port's name. */
public class PortElement extends GraphElement<PortModel> {
    /** The wire attachment point of a port. */
    public static class PortConnector extends UIElement {
        private final UIElement connectorIcon = new UIElement();

        public PortConnector() {
            addChild(connectorIcon);
        }

        public UIElement getConnectorIcon() {
            return connectorIcon;
        }
    }

    protected final PortConnector connector = new PortConnector();
    protected final Label portName = new Label();

    public PortElement(PortModel model) {
        super(model);
    }

    @Override
    protected void buildUI() {
        portName.setText(getModel().getDisplayName());
        float width = portNameWidth();
        portName.layout(layout -> layout.width(width));
        addChildren(connector, portName);
    }

    /** The width given to the port's name. */
    protected float portNameWidth() {
        return 40;
    }

    public PortConnector getConnector() {
        return connector;
    }

    public Label getPortName() {
        return portName;
    }

    @Override
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        portName.setText(getModel().getDisplayName());
    }
}
