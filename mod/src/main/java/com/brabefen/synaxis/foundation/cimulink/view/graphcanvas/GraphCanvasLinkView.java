/*
 * A link between two port references, with its stored bends, exposed to the canvas.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;

public interface GraphCanvasLinkView<P extends GraphCanvasPortRefView> {
    String linkKey();

    P from();

    P to();

    List<GraphLayout.Position> waypoints();
}
