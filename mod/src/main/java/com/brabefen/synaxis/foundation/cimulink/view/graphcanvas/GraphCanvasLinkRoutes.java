/*
 * Builds the point lists for links drawn between two ports and edits them when a segment is
 * dragged. A full route starts at the from port's position and ends at the to port's; callers
 * store only the bends in between as waypoints, and route() rebuilds the full list from them. Raw
 * points go through a clean-up pipeline that snaps near-aligned neighbours, adds corners to
 * diagonal steps, sets the bends next to each port level with it, and drops near-duplicate and
 * collinear points. The class keeps no state, and each method that returns a list returns an
 * unmodifiable one. It also builds string keys that name a link by its two endpoints.
 */
package com.brabefen.synaxis.foundation.cimulink.view.graphcanvas;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.ArrayList;
import java.util.List;

public final class GraphCanvasLinkRoutes {
    /**
     * Tolerance for sameX and sameY: coordinates within 0.001 of each other count as equal.
     */
    private static final double EPSILON = 0.001d;
    /**
     * A point whose x or y is within 4 units of its predecessor's takes the predecessor's value on
     * that axis.
     */
    private static final double SNAP_DISTANCE = 4.0d;
    /**
     * A point within 4 units, by straight-line distance, of its predecessor is dropped.
     */
    private static final double MERGE_DISTANCE = 4.0d;
    /**
     * Length of the level leg anchorX adds beside a port when the neighbouring bend sits straight
     * above or below it.
     */
    private static final double PORT_STUB = 14.0d;

    private GraphCanvasLinkRoutes() {
    }

    public static String key(GraphCanvasLinkView<?> link) {
        return key(link.from(), link.to());
    }

    /**
     * The result has the form "n1:out:a->n2:in:b". The in/out tag keeps an input and an output
     * port with the same name on one node apart.
     */
    public static String key(GraphCanvasPortRefView from, GraphCanvasPortRefView to) {
        return endpointKey(from) + "->" + endpointKey(to);
    }

    public static List<GraphLayout.Position> route(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints) {
        // Missing ports give an empty route rather than a partial one.
        if (from == null || to == null) {
            return List.of();
        }
        if (waypoints == null || waypoints.isEmpty()) {
            return defaultRoute(from, to);
        }
        // Waypoints are cleaned against the real ports first. If cleaning leaves no bends, the
        // stored waypoints are ignored and the default route is drawn.
        List<GraphLayout.Position> normalizedWaypoints = normalizeWaypoints(from, to, waypoints);
        if (normalizedWaypoints.isEmpty()) {
            return defaultRoute(from, to);
        }
        // The interior already fits these ports, so the ports are attached here without another
        // clean-up pass.
        List<GraphLayout.Position> route = new ArrayList<>();
        route.add(position(from.x(), from.y()));
        route.addAll(normalizedWaypoints);
        route.add(position(to.x(), to.y()));
        return List.copyOf(route);
    }

    public static List<GraphLayout.Position> defaultRoute(GraphCanvasPortPosition from, GraphCanvasPortPosition to) {
        // Default elbow: level out of the from port to the x midway between the ports, then
        // vertical, then level into the to port. For from (0,0) and to (100,40) this gives
        // (0,0),(50,0),(50,40),(100,40). With equal y values the midpoints are collinear and drop
        // out, leaving a straight line. There is no null check here, so callers must pass real
        // ports.
        double midX = (from.x() + to.x()) / 2.0d;
        return normalizeRoute(from, to, List.of(
                position(midX, from.y()),
                position(midX, to.y())
        ));
    }

    public static List<GraphLayout.Position> normalizeWaypoints(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints) {
        if (from == null || to == null) {
            return List.of();
        }
        // Null or empty waypoints give no bends. Otherwise the full route is cleaned and its two
        // port points are stripped off again.
        if (waypoints == null || waypoints.isEmpty()) {
            return List.of();
        }
        return interior(normalizeRoute(from, to, waypoints));
    }

    /**
     * segmentIndex counts segments of the full route, so 0 is the segment leaving the from port.
     * The result is the whole route, both ports included; callers store its interior as waypoints.
     */
    public static List<GraphLayout.Position> moveSegment(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints, int segmentIndex, double mouseWorldX, double mouseWorldY) {
        if (from == null || to == null) {
            return List.of();
        }
        // Expands the stored waypoints to the full route so segmentIndex counts the segments as
        // drawn. After the move, the full port-aware clean-up runs again, which makes the moved
        // bends orthogonal and level at each port.
        List<GraphLayout.Position> moved = moveSegment(route(from, to, waypoints), segmentIndex, mouseWorldX, mouseWorldY);
        return normalizeRoute(from, to, interior(moved));
    }

    public static List<GraphLayout.Position> moveSegment(List<GraphLayout.Position> route, int segmentIndex, double mouseWorldX, double mouseWorldY) {
        // A null route gives an empty list. A route too short to have a segment, or an index out
        // of range, comes back normalized but unmoved.
        if (route == null || route.size() < 2 || segmentIndex < 0 || segmentIndex >= route.size() - 1) {
            return route == null ? List.of() : normalize(route);
        }
        List<GraphLayout.Position> points = new ArrayList<>(route);
        GraphLayout.Position a = points.get(segmentIndex);
        GraphLayout.Position b = points.get(segmentIndex + 1);
        // The segment's orientation picks the axis. A vertical segment, or one taller than it is
        // wide, follows the mouse x; any other follows the mouse y. For example, a middle segment
        // (50,0)-(50,40) with the mouse at x=70 moves both points to x=70.
        if (isVertical(a, b) || Math.abs(a.x() - b.x()) < Math.abs(a.y() - b.y())) {
            moveVertical(points, segmentIndex, mouseWorldX);
        } else {
            moveHorizontal(points, segmentIndex, mouseWorldY);
        }
        return normalize(points);
    }

    public static List<GraphLayout.Position> interior(List<GraphLayout.Position> route) {
        // Cleans first so the count reflects real bends. A route made only of its two ports has no
        // interior.
        List<GraphLayout.Position> normalized = normalize(route);
        if (normalized.size() <= 2) {
            return List.of();
        }
        return List.copyOf(normalized.subList(1, normalized.size() - 1));
    }

    public static List<GraphLayout.Position> normalize(List<GraphLayout.Position> source) {
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // Order matters: snapping first turns near-aligned points into exact matches, so the
        // EPSILON-based duplicate and collinear tests after it can catch them. Unlike
        // normalizeRoute, this pipeline never adds corners and never pins the ports.
        List<GraphLayout.Position> points = removeNulls(source);
        points = snapAdjacentAxes(points);
        points = removeDuplicateAndShort(points);
        points = removeCollinear(points);
        return List.copyOf(points);
    }

    private static List<GraphLayout.Position> normalizeRoute(GraphCanvasPortPosition from, GraphCanvasPortPosition to, List<GraphLayout.Position> waypoints) {
        // Port floats are widened to doubles once, so later pinning and the anchor tests use the
        // same values.
        GraphLayout.Position start = position(from.x(), from.y());
        GraphLayout.Position end = position(to.x(), to.y());
        List<GraphLayout.Position> points = new ArrayList<>();
        points.add(start);
        if (waypoints != null) {
            points.addAll(waypoints);
        }
        points.add(end);
        // With no waypoints only the two ports are present, so the default elbow supplies the
        // bends.
        if (points.size() <= 2) {
            points = new ArrayList<>(defaultRawRoute(start, end));
        }

        // Three passes are run because each step can undo another. Dropping a short or collinear
        // point can leave a diagonal step, and snapping can shift the last point off its port. The
        // count is fixed; the loop does not run until nothing changes.
        for (int i = 0; i < 3; i++) {
            points = snapAdjacentAxes(points);
            points = orthogonalize(points);
            points = enforcePortAnchors(points, start, end);
            points = snapAdjacentAxes(points);
            points = removeDuplicateAndShort(points);
            points = removeCollinear(points);
        }
        // Ports are pinned once more after the last pass. Any point this pinning brings within
        // MERGE_DISTANCE of its predecessor is then dropped.
        points = enforcePortAnchors(points, start, end);
        points = removeDuplicateAndShort(points);
        return List.copyOf(points);
    }

    private static List<GraphLayout.Position> defaultRawRoute(GraphLayout.Position start, GraphLayout.Position end) {
        // Same elbow as defaultRoute, but left uncleaned and built from positions already
        // converted from the ports.
        double midX = (start.x() + end.x()) / 2.0d;
        return List.of(start, position(midX, start.y()), position(midX, end.y()), end);
    }

    private static List<GraphLayout.Position> enforcePortAnchors(List<GraphLayout.Position> source, GraphLayout.Position start, GraphLayout.Position end) {
        // Copied into a mutable list because removeNulls returns an unmodifiable one.
        List<GraphLayout.Position> points = new ArrayList<>(removeNulls(source));
        // With fewer than two usable points there are no ends to pin, so the default elbow is used
        // instead.
        if (points.size() < 2) {
            return new ArrayList<>(defaultRawRoute(start, end));
        }
        // Overwrites whatever sits at either end, so a port point that earlier steps dropped or
        // shifted is put back.
        points.set(0, start);
        points.set(points.size() - 1, end);
        // A bare two-point route is kept only as a level straight line; any other two-point route
        // becomes the default elbow.
        if (points.size() == 2) {
            if (sameY(start, end)) {
                return points;
            }
            return new ArrayList<>(defaultRawRoute(start, end));
        }

        // The first bend must share the start port's y so the route leaves the port level. If it
        // does not, a corner level with the port is inserted. If the bend lies on the port itself
        // while the ports differ in y, it is replaced by a stub point. Otherwise its y is set
        // exactly to the port's.
        GraphLayout.Position first = points.get(1);
        if (!sameY(start, first)) {
            points.add(1, position(anchorX(start, first, end, true), start.y()));
        } else if (samePoint(start, first) && !sameY(start, end)) {
            points.set(1, position(anchorX(start, first, end, true), start.y()));
        } else {
            points.set(1, position(first.x(), start.y()));
        }

        // Recomputed because the step above may have inserted a point. The same three cases then
        // run, mirrored, for the bend before the end port.
        int lastWaypointIndex = points.size() - 2;
        GraphLayout.Position last = points.get(lastWaypointIndex);
        if (!sameY(last, end)) {
            points.add(lastWaypointIndex + 1, position(anchorX(end, last, start, false), end.y()));
        } else if (samePoint(last, end) && !sameY(start, end)) {
            points.set(lastWaypointIndex, position(anchorX(end, last, start, false), end.y()));
        } else {
            points.set(lastWaypointIndex, position(last.x(), end.y()));
        }
        return points;
    }

    private static double anchorX(GraphLayout.Position endpoint, GraphLayout.Position neighbor, GraphLayout.Position opposite, boolean fromStart) {
        // When the neighbour has a different x, the corner goes straight above or below it, so the
        // next leg is vertical.
        if (!sameX(endpoint, neighbor)) {
            return neighbor.x();
        }
        // Otherwise the neighbour sits straight above or below the port, so a level leg PORT_STUB
        // long is added. The start stub points toward the end port and the end stub points away
        // from the start. For start (0,0) and end (100,40), the start stub is at x=14 and the end
        // stub at x=114.
        double direction = endpoint.x() <= opposite.x() ? 1.0d : -1.0d;
        return endpoint.x() + (fromStart ? direction : -direction) * PORT_STUB;
    }

    private static void moveHorizontal(List<GraphLayout.Position> points, int segmentIndex, double y) {
        // Segment 0 begins at the from point, which stays put, so only its far point moves. Any
        // diagonal this leaves is squared up only when the result goes through normalizeRoute, as
        // the port-aware moveSegment does.
        if (segmentIndex == 0) {
            GraphLayout.Position oldEnd = points.get(1);
            points.set(1, position(oldEnd.x(), y));
            return;
        }
        // Likewise, the last segment keeps its end point fixed and moves only its near point.
        if (segmentIndex == points.size() - 2) {
            GraphLayout.Position oldStart = points.get(segmentIndex);
            points.set(segmentIndex, position(oldStart.x(), y));
            return;
        }
        // A middle segment moves as a whole: both of its points take the new y, so it stays
        // horizontal.
        GraphLayout.Position a = points.get(segmentIndex);
        GraphLayout.Position b = points.get(segmentIndex + 1);
        points.set(segmentIndex, position(a.x(), y));
        points.set(segmentIndex + 1, position(b.x(), y));
    }

    private static void moveVertical(List<GraphLayout.Position> points, int segmentIndex, double x) {
        // Same end rules as moveHorizontal, applied to x.
        if (segmentIndex == 0) {
            GraphLayout.Position oldEnd = points.get(1);
            points.set(1, position(x, oldEnd.y()));
            return;
        }
        if (segmentIndex == points.size() - 2) {
            GraphLayout.Position oldStart = points.get(segmentIndex);
            points.set(segmentIndex, position(x, oldStart.y()));
            return;
        }
        GraphLayout.Position a = points.get(segmentIndex);
        GraphLayout.Position b = points.get(segmentIndex + 1);
        points.set(segmentIndex, position(x, a.y()));
        points.set(segmentIndex + 1, position(x, b.y()));
    }

    private static List<GraphLayout.Position> orthogonalize(List<GraphLayout.Position> points) {
        if (points.size() < 2) {
            return points;
        }
        List<GraphLayout.Position> orthogonal = new ArrayList<>();
        // Each diagonal step gets a corner at (next.x, previous.y), so it runs level first and
        // then vertical; for example, (0,0) to (30,20) gains (30,0). Steps that are already level
        // or vertical are copied as they are.
        orthogonal.add(points.getFirst());
        for (int i = 1; i < points.size(); i++) {
            GraphLayout.Position previous = orthogonal.getLast();
            GraphLayout.Position next = points.get(i);
            if (!isHorizontal(previous, next) && !isVertical(previous, next)) {
                orthogonal.add(position(next.x(), previous.y()));
            }
            orthogonal.add(next);
        }
        return orthogonal;
    }

    private static List<GraphLayout.Position> snapAdjacentAxes(List<GraphLayout.Position> source) {
        List<GraphLayout.Position> points = new ArrayList<>(removeNulls(source));
        // Each point is compared with its already snapped predecessor, so snapping carries along
        // the list. In (0,0),(3,50),(6,100), the second point becomes (0,50), and the third keeps
        // x=6 because it is now 6 away from its predecessor. Index 0 is never changed.
        for (int i = 1; i < points.size(); i++) {
            GraphLayout.Position previous = points.get(i - 1);
            GraphLayout.Position current = points.get(i);
            double x = Math.abs(previous.x() - current.x()) <= SNAP_DISTANCE ? previous.x() : current.x();
            double y = Math.abs(previous.y() - current.y()) <= SNAP_DISTANCE ? previous.y() : current.y();
            points.set(i, position(x, y));
        }
        return points;
    }

    private static List<GraphLayout.Position> removeDuplicateAndShort(List<GraphLayout.Position> source) {
        List<GraphLayout.Position> points = new ArrayList<>(removeNulls(source));
        // Walks backward so that removing index i leaves the indices still to check valid. Index 0
        // is never removed, but the last point can be.
        for (int i = points.size() - 1; i > 0; i--) {
            GraphLayout.Position previous = points.get(i - 1);
            GraphLayout.Position current = points.get(i);
            if (samePoint(previous, current) || distance(previous, current) <= MERGE_DISTANCE) {
                points.remove(i);
            }
        }
        return points;
    }

    private static List<GraphLayout.Position> removeCollinear(List<GraphLayout.Position> source) {
        List<GraphLayout.Position> points = new ArrayList<>(removeNulls(source));
        // Removes a middle point whose neighbours share its x or its y. This also drops a point
        // where the path doubles back along one line. The first and last points always stay.
        for (int i = points.size() - 2; i >= 1; i--) {
            GraphLayout.Position previous = points.get(i - 1);
            GraphLayout.Position current = points.get(i);
            GraphLayout.Position next = points.get(i + 1);
            if ((sameX(previous, current) && sameX(current, next)) || (sameY(previous, current) && sameY(current, next))) {
                points.remove(i);
            }
        }
        return points;
    }

    private static List<GraphLayout.Position> removeNulls(List<GraphLayout.Position> source) {
        // Also drops points with NaN or infinite coordinates. Stream.toList returns an
        // unmodifiable list, so callers copy it before editing.
        return source.stream().filter(point -> point != null && Double.isFinite(point.x()) && Double.isFinite(point.y())).toList();
    }

    private static boolean isHorizontal(GraphLayout.Position a, GraphLayout.Position b) {
        return sameY(a, b);
    }

    private static boolean isVertical(GraphLayout.Position a, GraphLayout.Position b) {
        return sameX(a, b);
    }

    private static boolean sameX(GraphLayout.Position a, GraphLayout.Position b) {
        return Math.abs(a.x() - b.x()) <= EPSILON;
    }

    private static boolean sameY(GraphLayout.Position a, GraphLayout.Position b) {
        return Math.abs(a.y() - b.y()) <= EPSILON;
    }

    private static boolean samePoint(GraphLayout.Position a, GraphLayout.Position b) {
        return sameX(a, b) && sameY(a, b);
    }

    private static double distance(GraphLayout.Position a, GraphLayout.Position b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }

    private static GraphLayout.Position position(double x, double y) {
        return new GraphLayout.Position(x, y);
    }

    private static String endpointKey(GraphCanvasPortRefView ref) {
        return ref.nodeId() + ":" + (ref.output() ? "out:" : "in:") + ref.portName();
    }
}
