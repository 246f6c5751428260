/*
 * Narrows a port's name column for short names. Names of up to 3 characters get 42, names of up to
 * 6 get 48, and longer names keep the inherited width.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisPortElement;

public final class CimulinkDiagramPortElement extends SynaxisPortElement {

    private static final float VERY_SHORT_PORT_WIDTH = 42;
    private static final float SHORT_PORT_WIDTH = 48;
    private static final int VERY_SHORT_NAME_LENGTH = 3;
    private static final int SHORT_NAME_LENGTH = 6;

    public CimulinkDiagramPortElement(PortModel portModel) {
        super(portModel);
    }

    @Override
    protected float portNameWidth() {
        int length = portNameLength(getModel());
        if (length <= VERY_SHORT_NAME_LENGTH) {
            return VERY_SHORT_PORT_WIDTH;
        }
        if (length <= SHORT_NAME_LENGTH) {
            return SHORT_PORT_WIDTH;
        }
        return super.portNameWidth();
    }

    private static int portNameLength(PortModel port) {
        // A null port counts as length 0, so it gets the narrowest width.
        if (port == null) {
            return 0;
        }
        String title = port.getDisplayName().getString();
        // A blank display name falls back to the port id; for example, an id "in" gives length 2
        // and so width 42.
        if (title == null || title.isBlank()) {
            title = port.getPortId();
        }
        return title == null ? 0 : title.length();
    }
}
