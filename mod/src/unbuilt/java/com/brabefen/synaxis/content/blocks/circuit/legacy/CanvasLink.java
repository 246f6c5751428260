/*
 * Immutable directed edge between two endpoint refs, with optional bend waypoints. Its key comes
 * from CircuitLinkRoutes, and helper methods test whether it touches an endpoint or give the
 * opposite end.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasLinkView;

import java.util.List;

record CanvasLink(
        EndpointRef from,
        EndpointRef to,
        List<GraphLayout.Position> waypoints
) implements GraphCanvasLinkView<EndpointRef> {
    CanvasLink {
        // A null list becomes empty. The copy keeps caller changes out and rejects null waypoints.
        waypoints = waypoints == null ? List.of() : List.copyOf(waypoints);
    }

    CanvasLink(EndpointRef from, EndpointRef to) {
        this(from, to, List.of());
    }

    @Override
    public String linkKey() {
        return CircuitLinkRoutes.key(from, to);
    }

    boolean touches(EndpointRef ref) {
        return from.equals(ref) || to.equals(ref);
    }

    EndpointRef other(EndpointRef ref) {
        // Returns from whenever ref is not from, including when ref touches neither end.
        return from.equals(ref) ? to : from;
    }

    boolean sameEndpoints(CanvasLink other) {
        // Direction matters and waypoints are ignored, so a to b differs from b to a.
        return other != null && from.equals(other.from) && to.equals(other.to);
    }

    CanvasLink withWaypoints(List<GraphLayout.Position> nextWaypoints) {
        return new CanvasLink(from, to, nextWaypoints);
    }
}
