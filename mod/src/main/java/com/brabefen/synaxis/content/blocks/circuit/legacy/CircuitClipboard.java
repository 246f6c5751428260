/*
 * Captures a selection of circuit components and the links among them as offsets from the
 * selection's top-left cell, then rebuilds them elsewhere under new ids. copy filters the
 * components by selected id, takes the smallest col and row as the origin, and stores each
 * component as a copy already moved to its offset, along with its shifted grid rect. Links are
 * kept only when both ends were selected. On paste the caller supplies an old-to-new id map and an
 * anchor cell. materializeComponents places each prototype at anchor plus offset, and
 * materializeLinks remaps the endpoints and shifts the waypoints by the same cell distance in
 * world units.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CircuitClipboard {
    /**
     * Top-left cell of the copied selection on the source board. Only materializeLinks reads it,
     * to turn the anchor shift into a world-space waypoint offset.
     */
    private final int originCol;
    private final int originRow;
    private final List<ComponentSnapshot> components;
    private final List<LinkSnapshot> links;

    private CircuitClipboard(int originCol, int originRow, List<ComponentSnapshot> components, List<LinkSnapshot> links) {
        this.originCol = originCol;
        this.originRow = originRow;
        this.components = List.copyOf(components);
        this.links = List.copyOf(links);
    }

    static CircuitClipboard copy(List<CanvasComponent> components, List<CanvasLink> links, Collection<String> selectedNodeIds) {
        // A null id collection behaves like an empty one and leads to the empty clipboard below.
        // The set also drops duplicate ids.
        Set<String> selected = new LinkedHashSet<>(selectedNodeIds == null ? List.of() : selectedNodeIds);
        List<CanvasComponent> selectedComponents = components.stream()
                .filter(component -> selected.contains(component.id))
                .toList();
        if (selectedComponents.isEmpty()) {
            return empty();
        }
        // The origin is the minimum col and the minimum row taken separately, so no component need
        // occupy it. Components at (5,3) and (7,1) give origin (5,1) and offsets (0,2) and (2,0).
        // The orElse defaults cannot apply because the list is non-empty here.
        int minCol = selectedComponents.stream().mapToInt(component -> component.col).min().orElse(0);
        int minRow = selectedComponents.stream().mapToInt(component -> component.row).min().orElse(0);
        List<ComponentSnapshot> componentSnapshots = selectedComponents.stream()
                .map(component -> ComponentSnapshot.from(component, minCol, minRow))
                .toList();
        // A link is kept only if both its endpoints belong to the selection. A link leaving the
        // selection would point at a component that the paste does not recreate.
        List<LinkSnapshot> linkSnapshots = links.stream()
                .filter(link -> selected.contains(link.from().componentId()) && selected.contains(link.to().componentId()))
                .map(LinkSnapshot::from)
                .toList();
        return new CircuitClipboard(minCol, minRow, componentSnapshots, linkSnapshots);
    }

    static CircuitClipboard empty() {
        return new CircuitClipboard(0, 0, List.of(), List.of());
    }

    boolean isEmpty() {
        return components.isEmpty();
    }

    int componentCount() {
        return components.size();
    }

    List<String> sourceIds() {
        return components.stream().map(ComponentSnapshot::sourceId).toList();
    }

    List<GraphCanvasGridRect> relativeRects() {
        return components.stream().map(ComponentSnapshot::relativeRect).toList();
    }

    /**
     * idMap maps each source id to the id of its pasted copy. Snapshots with no entry are skipped
     * rather than failing, so the result can be shorter than componentCount(). With origin (5,1)
     * and anchor (10,10), offset (2,0) lands at (12,10).
     */
    List<CanvasComponent> materializeComponents(Map<String, String> idMap, int anchorCol, int anchorRow) {
        return components.stream()
                .map(snapshot -> {
                    String nextId = idMap.get(snapshot.sourceId());
                    return nextId == null ? null : snapshot.materialize(nextId, anchorCol, anchorRow);
                })
                .filter(component -> component != null)
                .toList();
    }

    List<CanvasLink> materializeLinks(Map<String, String> idMap, int anchorCol, int anchorRow) {
        // Waypoints are world positions, so the cell shift is scaled by GRID_SIZE. For example,
        // origin (5,1) pasted at anchor (10,10) moves each waypoint by 5*48 = 240 in x and 9*48 =
        // 432 in y.
        double deltaX = (anchorCol - originCol) * (double) CircuitEditorMetrics.GRID_SIZE;
        double deltaY = (anchorRow - originRow) * (double) CircuitEditorMetrics.GRID_SIZE;
        List<CanvasLink> pasted = new ArrayList<>();
        for (LinkSnapshot snapshot : links) {
            CanvasLink link = snapshot.materialize(idMap, deltaX, deltaY);
            if (link != null) {
                pasted.add(link);
            }
        }
        return List.copyOf(pasted);
    }

    /**
     * Holds a copy of the component already moved to its offset from the origin, so pasting only
     * has to rename it and add the anchor.
     */
    private record ComponentSnapshot(
            String sourceId,
            CanvasComponent prototype,
            int relativeCol,
            int relativeRow,
            GraphCanvasGridRect relativeRect
    ) {
        static ComponentSnapshot from(CanvasComponent component, int originCol, int originRow) {
            GraphCanvasGridRect rect = CircuitComponentGeometry.gridRect(component);
            int relativeCol = component.col - originCol;
            int relativeRow = component.row - originRow;
            // The prototype keeps the source id for now; materialize swaps in the new id.
            CanvasComponent prototype = component.copyAs(component.id, relativeCol, relativeRow);
            // relativeRect shifts the component's grid rect by the same origin but keeps its size.
            // This is the anchor-relative form that CircuitEditorPlacement.canPlaceGroup offsets
            // by an anchor cell.
            return new ComponentSnapshot(
                    component.id,
                    prototype,
                    relativeCol,
                    relativeRow,
                    new GraphCanvasGridRect(
                            rect.col() - originCol,
                            rect.row() - originRow,
                            rect.columns(),
                            rect.rows()
                    )
            );
        }

        CanvasComponent materialize(String nextId, int anchorCol, int anchorRow) {
            return prototype.copyAs(nextId, anchorCol + relativeCol, anchorRow + relativeRow);
        }
    }

    private record LinkSnapshot(EndpointRef from, EndpointRef to, List<GraphLayout.Position> waypoints) {
        static LinkSnapshot from(CanvasLink link) {
            return new LinkSnapshot(link.from(), link.to(), link.waypoints());
        }

        CanvasLink materialize(Map<String, String> idMap, double deltaX, double deltaY) {
            EndpointRef nextFrom = remap(from, idMap);
            EndpointRef nextTo = remap(to, idMap);
            // If either endpoint's component has no new id, the whole link is dropped, so a paste
            // never yields a link attached to an old component.
            if (nextFrom == null || nextTo == null) {
                return null;
            }
            List<GraphLayout.Position> shiftedWaypoints = waypoints.stream()
                    .map(point -> new GraphLayout.Position(point.x() + deltaX, point.y() + deltaY))
                    .toList();
            return new CanvasLink(nextFrom, nextTo, shiftedWaypoints);
        }

        private static EndpointRef remap(EndpointRef ref, Map<String, String> idMap) {
            String nextId = idMap.get(ref.componentId());
            // Only the component id changes; the port and the output flag carry over as they were.
            return nextId == null ? null : new EndpointRef(nextId, ref.port(), ref.output());
        }
    }
}
