/*
 * Link helpers for the legacy circuit editor. The class builds string keys that name a link by its
 * two endpoints. Route computation, waypoint normalisation, segment dragging and interior
 * extraction are passed unchanged to GraphCanvasLinkRoutes.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkRoutes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortPosition;

import java.util.List;

public final class CircuitLinkRoutes {
    private CircuitLinkRoutes() {
    }

    static String key(CanvasLink link) {
        return key(link.from(), link.to());
    }

    /**
     * Component a port p to component b port q gives "a.p->b.q". Direction matters, so swapping
     * the ends gives a different key. The output flag of EndpointRef is not part of the key, so
     * endpoints that differ only in that flag share a key.
     */
    static String key(EndpointRef from, EndpointRef to) {
        return endpointKey(from) + "->" + endpointKey(to);
    }

    static List<GraphLayout.Position> route(
            GraphCanvasPortPosition from,
            GraphCanvasPortPosition to,
            List<GraphLayout.Position> waypoints
    ) {
        return GraphCanvasLinkRoutes.route(from, to, waypoints);
    }

    static List<GraphLayout.Position> defaultRoute(GraphCanvasPortPosition from, GraphCanvasPortPosition to) {
        return GraphCanvasLinkRoutes.defaultRoute(from, to);
    }

    static List<GraphLayout.Position> normalizeWaypoints(
            GraphCanvasPortPosition from,
            GraphCanvasPortPosition to,
            List<GraphLayout.Position> waypoints
    ) {
        return GraphCanvasLinkRoutes.normalizeWaypoints(from, to, waypoints);
    }

    /**
     * This overload takes the port positions and waypoints, while the next one takes an already
     * built route. Both pass the segment index and the mouse world position through.
     */
    static List<GraphLayout.Position> moveSegment(
            GraphCanvasPortPosition from,
            GraphCanvasPortPosition to,
            List<GraphLayout.Position> waypoints,
            int segmentIndex,
            double mouseWorldX,
            double mouseWorldY
    ) {
        return GraphCanvasLinkRoutes.moveSegment(from, to, waypoints, segmentIndex, mouseWorldX, mouseWorldY);
    }

    static List<GraphLayout.Position> moveSegment(
            List<GraphLayout.Position> route,
            int segmentIndex,
            double mouseWorldX,
            double mouseWorldY
    ) {
        return GraphCanvasLinkRoutes.moveSegment(route, segmentIndex, mouseWorldX, mouseWorldY);
    }

    static List<GraphLayout.Position> interior(List<GraphLayout.Position> route) {
        return GraphCanvasLinkRoutes.interior(route);
    }

    static List<GraphLayout.Position> normalize(List<GraphLayout.Position> source) {
        return GraphCanvasLinkRoutes.normalize(source);
    }

    private static String endpointKey(EndpointRef ref) {
        return ref.componentId() + "." + ref.port();
    }
}
