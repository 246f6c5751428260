/*
 * Read-only view of one canvas node, giving its id, title, optional text lines, ports, and grid
 * position with spans, as read by the board bounds and geometry code.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface GraphCanvasNodeView<P extends GraphCanvasPortRefView> {
    String nodeId();

    Component nodeTitle();

    default String nodeSubtitle() {
        return "";
    }

    default String nodeBodySummary() {
        return "";
    }

    List<? extends GraphCanvasPortView> inputPorts();

    List<? extends GraphCanvasPortView> outputPorts();

    List<P> portRefs();

    int col();

    int row();

    int colSpan();

    int rowSpan();
}
