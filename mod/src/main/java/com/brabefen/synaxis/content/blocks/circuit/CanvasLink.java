/*
 * A directed connection from one port endpoint to another, with optional bend points for routing.
 * The waypoint list is always an immutable copy, and withWaypoints returns a new link instead of
 * changing this one. The canvas identifies links by a key built from the two endpoints.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkView;

import java.util.List;

record CanvasLink(EndpointRef from, EndpointRef to, List<GraphLayout.Position> waypoints) implements GraphCanvasLinkView<EndpointRef> {
    CanvasLink {
        // Null becomes an empty list so callers never need a null check.
        waypoints = waypoints == null ? List.of() : List.copyOf(waypoints);
    }

    CanvasLink(EndpointRef from, EndpointRef to) {
        this(from, to, List.of());
    }

    @Override
    public String linkKey() {
        // The key depends only on the endpoints, so rerouting a link keeps its key.
        return CircuitLinkRoutes.key(from, to);
    }

    boolean touches(EndpointRef ref) {
        return from.equals(ref) || to.equals(ref);
    }

    EndpointRef other(EndpointRef ref) {
        // Returns from for any ref that is not from, including a ref on neither end.
        return from.equals(ref) ? to : from;
    }

    /**
     * Direction matters and waypoints are ignored, e.g. A→B with bends equals A→B without them but
     * not B→A.
     */
    boolean sameEndpoints(CanvasLink other) {
        return other != null && this.from.equals(other.from) && this.to.equals(other.to);
    }

    CanvasLink withWaypoints(List<GraphLayout.Position> nextWaypoints) {
        return new CanvasLink(from, to, nextWaypoints);
    }
}
