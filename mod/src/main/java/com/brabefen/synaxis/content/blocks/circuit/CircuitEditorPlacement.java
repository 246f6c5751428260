/*
 * Finds grid positions where a component can sit without overlapping any other. canPlace tests one
 * rectangle against every other component's grid rect, and it skips the moving component so that
 * it never collides with its own old spot. nearestOpen tries the requested cell first. Otherwise
 * it looks at square rings of cells up to 32 away and picks the free rectangle whose top-left cell
 * is nearest the target; it returns empty when none is free.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

final class CircuitEditorPlacement {
    /**
     * Largest ring distance, in cells, that the fallback search examines.
     */
    private static final int SEARCH_RADIUS = 32;

    private CircuitEditorPlacement() {
    }

    static boolean canPlace(List<CanvasComponent> components, String movingId, GraphCanvasGridRect candidate) {
        return components.stream()
                .filter(component -> !component.id.equals(movingId))
                .map(CircuitComponentGeometry::gridRect)
                .noneMatch(rect -> rect.intersects(candidate));
    }

    static Optional<GraphCanvasGridRect> nearestOpen(
            List<CanvasComponent> components,
            CanvasComponent component,
            int targetCol,
            int targetRow
    ) {
        // Spans come from the component's geometry, so the search tests rectangles of the
        // component's real footprint.
        int colSpan = CircuitComponentGeometry.effectiveColSpan(component);
        int rowSpan = CircuitComponentGeometry.rowSpan(component);
        return nearestOpen(components, component.id, targetCol, targetRow, colSpan, rowSpan);
    }

    static Optional<GraphCanvasGridRect> nearestOpen(
            List<CanvasComponent> components,
            String movingId,
            int targetCol,
            int targetRow,
            int colSpan,
            int rowSpan
    ) {
        GraphCanvasGridRect target = new GraphCanvasGridRect(targetCol, targetRow, colSpan, rowSpan);
        if (canPlace(components, movingId, target)) {
            return Optional.of(target);
        }
        // Distance is measured from the candidate's top-left cell, and the target cell itself is
        // never among the candidates.
        return candidatesAround(targetCol, targetRow, colSpan, rowSpan).stream()
                .filter(candidate -> canPlace(components, movingId, candidate))
                .min(Comparator.comparingInt(candidate ->
                        distanceSquared(candidate.col(), candidate.row(), targetCol, targetRow)));
    }

    private static List<GraphCanvasGridRect> candidatesAround(int targetCol, int targetRow, int colSpan, int rowSpan) {
        ArrayList<GraphCanvasGridRect> candidates = new ArrayList<>();
        for (int radius = 1; radius <= SEARCH_RADIUS; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Keeps only the border cells of each square, so each offset is generated
                    // once: radius 1 adds 8 cells, radius r adds 8r, and radius 32 brings the
                    // total to 4224.
                    if (Math.abs(dx) == radius || Math.abs(dy) == radius) {
                        candidates.add(new GraphCanvasGridRect(targetCol + dx, targetRow + dy, colSpan, rowSpan));
                    }
                }
            }
        }
        return candidates;
    }

    /**
     * Squared distance ranks candidates the same way as true distance; an edge cell two away (2,0)
     * scores 4 and beats a ring-2 corner (2,2) at 8, but loses to a ring-1 corner (1,1) at 2.
     */
    private static int distanceSquared(int col, int row, int targetCol, int targetRow) {
        int dx = col - targetCol;
        int dy = row - targetRow;
        return dx * dx + dy * dy;
    }
}
