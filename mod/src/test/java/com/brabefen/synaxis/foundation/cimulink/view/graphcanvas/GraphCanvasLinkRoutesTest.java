/*
 * Checks the default route the graph canvas draws between two ports when no bend points are
 * stored. From (0, 0) to (100, 40) the route runs level to x = 50, halfway across, drops to y =
 * 40, and runs on to the target. Ports on the same row give a straight two-point line. Both an
 * empty list and null count as no stored points.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout.Position;

import java.util.List;

import org.junit.jupiter.api.Test;

class GraphCanvasLinkRoutesTest {
    private static final GraphCanvasPortPosition FROM = new GraphCanvasPortPosition(0f, 0f);

    private static Position p(double x, double y) {
        return new Position(x, y);
    }

    @Test
    void theDefaultRouteJogsAtTheMidpointAndAStraightRowStaysStraight() {
        GraphCanvasPortPosition to = new GraphCanvasPortPosition(100f, 40f);
        assertEquals(List.of(p(0, 0), p(50, 0), p(50, 40), p(100, 40)), GraphCanvasLinkRoutes.route(FROM, to, List.of()));
        assertEquals(List.of(p(0, 0), p(100, 0)), GraphCanvasLinkRoutes.route(FROM, new GraphCanvasPortPosition(100f, 0f), null));
    }
}
