/*
 * A canvas node: its id, a chat Component title, a subtitle that defaults to empty, input, output
 * and reference port lists, and integer column, row and span values.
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

    List<? extends GraphCanvasPortView> inputPorts();

    List<? extends GraphCanvasPortView> outputPorts();

    List<P> portRefs();

    int col();

    int row();

    int colSpan();

    int rowSpan();
}
