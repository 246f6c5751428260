package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout.Position;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GraphCanvasLinkRoutesTest {
    private static final GraphCanvasPortPosition FROM = new GraphCanvasPortPosition(0f, 0f);

    private static Position p(double x, double y) {
        return new Position(x, y);
    }

    /** The documented shape: starts and ends on the ports, every segment axis-aligned, port segments horizontal. */
    private static boolean orthogonalBetweenPorts(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<Position> route) {
        boolean ok = route.getFirst().equals(p(from.x(), from.y())) && route.getLast().equals(p(to.x(), to.y()))
                && Math.abs(route.get(0).y() - route.get(1).y()) <= 0.001
                && Math.abs(route.get(route.size() - 2).y() - route.getLast().y()) <= 0.001;
        for (int i = 1; i < route.size(); i++) {
            Position a = route.get(i - 1);
            Position b = route.get(i);
            ok &= Math.abs(a.x() - b.x()) <= 0.001 || Math.abs(a.y() - b.y()) <= 0.001;
        }
        return ok;
    }

    @Test
    void theDefaultRouteJogsAtTheMidpointAndAStraightRowStaysStraight() {
        GraphCanvasPortPosition to = new GraphCanvasPortPosition(100f, 40f);
        assertEquals(List.of(p(0, 0), p(50, 0), p(50, 40), p(100, 40)), GraphCanvasLinkRoutes.route(FROM, to, List.of()));
        assertEquals(List.of(p(0, 0), p(100, 0)), GraphCanvasLinkRoutes.route(FROM, new GraphCanvasPortPosition(100f, 0f), null));
    }


}
