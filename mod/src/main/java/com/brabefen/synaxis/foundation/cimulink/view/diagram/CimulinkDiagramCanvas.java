/*
 * Adapts the generic graph canvas element to the diagram's node, link and port-reference types,
 * passing the model, a fixed element identifier and the viewport size to the base element.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasElement;

public final class CimulinkDiagramCanvas extends GraphCanvasElement<
    CimulinkDiagramCanvasModel.Node,
    CimulinkDiagramCanvasModel.Link,
    CimulinkDiagramCanvasModel.PortRef
> {

    public CimulinkDiagramCanvas(
        CimulinkDiagramCanvasModel model,
        float viewportWidth,
        float viewportHeight
    ) {
        super(model, "cimulink_diagram_canvas", viewportWidth, viewportHeight);
    }
}
