/*
 * Gives the circuit editor its link keys and passes all route and waypoint work straight to
 * GraphCanvasLinkRoutes with unchanged arguments. A link key joins both endpoints as
 * componentId.port around "->", so a link from port x of a to port y of b is keyed "a.x->b.y". The
 * key depends on direction, component ids and port names only. Links are deleted, normalized and
 * reset by this key elsewhere in the editor, so any change to its format changes how links are
 * found.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkRoutes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasPortPosition;

import java.util.List;

final class CircuitLinkRoutes {
    private CircuitLinkRoutes() {
    }

    static String key(CanvasLink link) {
        return key(link.from(), link.to());
    }

    /**
     * Two links between the same ports in the same direction produce the same key.
     */
    static String key(EndpointRef from, EndpointRef to) {
        return endpointKey(from) + "->" + endpointKey(to);
    }

    static List<GraphLayout.Position> route(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints) {
        return GraphCanvasLinkRoutes.route(from, to, waypoints);
    }

    static List<GraphLayout.Position> defaultRoute(GraphCanvasPortPosition from, GraphCanvasPortPosition to) {
        return GraphCanvasLinkRoutes.defaultRoute(from, to);
    }

    static List<GraphLayout.Position> normalizeWaypoints(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints) {
        return GraphCanvasLinkRoutes.normalizeWaypoints(from, to, waypoints);
    }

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

    /**
     * Overload for an already-built route rather than ports plus waypoints.
     */
    static List<GraphLayout.Position> moveSegment(List<GraphLayout.Position> route, int segmentIndex, double mouseWorldX, double mouseWorldY) {
        return GraphCanvasLinkRoutes.moveSegment(route, segmentIndex, mouseWorldX, mouseWorldY);
    }

    static List<GraphLayout.Position> interior(List<GraphLayout.Position> route) {
        return GraphCanvasLinkRoutes.interior(route);
    }

    static List<GraphLayout.Position> normalize(List<GraphLayout.Position> source) {
        return GraphCanvasLinkRoutes.normalize(source);
    }

    /**
     * The output flag of EndpointRef is left out, so it never affects a key.
     */
    private static String endpointKey(EndpointRef ref) {
        return ref.componentId() + "." + ref.port();
    }
}
