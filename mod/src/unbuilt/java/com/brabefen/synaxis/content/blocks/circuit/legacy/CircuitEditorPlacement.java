/*
 * Finds free grid positions for one component or a group of components on the legacy circuit
 * board. A position is free when its rect overlaps no grid rect of the other components. The ids
 * being moved are skipped, so they never block themselves. nearestOpen and nearestOpenGroup first
 * try the requested cell. Then they test candidates on square rings up to SEARCH_RADIUS cells out
 * and keep the passing one whose top-left cell is closest by squared distance. If none passes, the
 * result is empty.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasGridRect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public final class CircuitEditorPlacement {
    /**
     * Limits the ring search to 32 cells from the target in each direction, so at most 8 * (1 + 2
     * + ... + 32) = 4224 candidates are checked before giving up.
     */
    private static final int SEARCH_RADIUS = 32;

    private CircuitEditorPlacement() {
    }

    static boolean canPlace(List<CanvasComponent> components, String movingId, GraphCanvasGridRect candidate) {
        // movingId is excluded so that a dragged component does not collide with its own current
        // cells. A null movingId excludes nothing.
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
        // Spans come from the component's size, so the search tests its full footprint and not
        // just its top-left cell.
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
        // All rings are generated before filtering, and min compares across all of them. This
        // matters because a corner of ring 3 (distance 18) loses to the middle of an edge of ring
        // 4 (distance 16).
        return candidatesAround(targetCol, targetRow, colSpan, rowSpan).stream()
                .filter(candidate -> canPlace(components, movingId, candidate))
                .min(Comparator.comparingInt(candidate -> distanceSquared(candidate.col(), candidate.row(), targetCol, targetRow)));
    }

    static Optional<GraphCanvasGridRect> nearestOpenGroup(
            List<CanvasComponent> components,
            List<GraphCanvasGridRect> relativeRects,
            int targetCol,
            int targetRow
    ) {
        // Passing no moving ids makes every existing component count as occupied.
        return nearestOpenGroup(components, Set.of(), relativeRects, targetCol, targetRow);
    }

    static Optional<GraphCanvasGridRect> nearestOpenGroup(
            List<CanvasComponent> components,
            Collection<String> movingIds,
            List<GraphCanvasGridRect> relativeRects,
            int targetCol,
            int targetRow
    ) {
        if (relativeRects == null || relativeRects.isEmpty()) {
            return Optional.empty();
        }
        // The group's extent runs from the smallest col and row to the largest right() and
        // bottom(). The orElse defaults cannot apply because the list is non-empty here.
        int minCol = relativeRects.stream().mapToInt(GraphCanvasGridRect::col).min().orElse(0);
        int minRow = relativeRects.stream().mapToInt(GraphCanvasGridRect::row).min().orElse(0);
        int maxCol = relativeRects.stream().mapToInt(GraphCanvasGridRect::right).max().orElse(1);
        int maxRow = relativeRects.stream().mapToInt(GraphCanvasGridRect::bottom).max().orElse(1);
        int columns = maxCol - minCol;
        int rows = maxRow - minRow;
        // The col and row of this rect are the anchor cell for the relative rects. Its size only
        // shapes the returned rect, since canPlaceGroup reads just the anchor.
        GraphCanvasGridRect target = new GraphCanvasGridRect(targetCol, targetRow, columns, rows);
        if (canPlaceGroup(components, movingIds, relativeRects, targetCol, targetRow)) {
            return Optional.of(target);
        }
        return candidatesAround(targetCol, targetRow, columns, rows).stream()
                .filter(candidate -> canPlaceGroup(components, movingIds, relativeRects, candidate.col(), candidate.row()))
                .min(Comparator.comparingInt(candidate -> distanceSquared(candidate.col(), candidate.row(), targetCol, targetRow)));
    }

    static boolean canPlaceGroup(
            List<CanvasComponent> components,
            Collection<String> movingIds,
            List<GraphCanvasGridRect> relativeRects,
            int anchorCol,
            int anchorRow
    ) {
        // Null movingIds counts as none; Set.copyOf rejects null elements with a
        // NullPointerException.
        Set<String> moving = movingIds == null ? Set.of() : Set.copyOf(movingIds);
        List<GraphCanvasGridRect> occupied = components.stream()
                .filter(component -> !moving.contains(component.id))
                .map(CircuitComponentGeometry::gridRect)
                .toList();
        // Each relative rect is offset by the anchor and keeps its size.
        List<GraphCanvasGridRect> candidates = relativeRects.stream()
                .map(rect -> new GraphCanvasGridRect(
                        anchorCol + rect.col(),
                        anchorRow + rect.row(),
                        rect.columns(),
                        rect.rows()
                ))
                .toList();
        // Members of the group must not overlap one another. This pairwise check fails wherever
        // the anchor is, so overlapping relative rects never yield a placement.
        for (int i = 0; i < candidates.size(); i++) {
            for (int j = i + 1; j < candidates.size(); j++) {
                if (candidates.get(i).intersects(candidates.get(j))) {
                    return false;
                }
            }
        }
        // Each moved rect is tested against every occupied rect, so the cost grows with group size
        // times board size.
        return candidates.stream()
                .noneMatch(candidate -> occupied.stream().anyMatch(existing -> existing.intersects(candidate)));
    }

    // Collects the cells on square rings of growing radius around the target.
    private static List<GraphCanvasGridRect> candidatesAround(int targetCol, int targetRow, int colSpan, int rowSpan) {
        ArrayList<GraphCanvasGridRect> candidates = new ArrayList<>();
        for (int radius = 1; radius <= SEARCH_RADIUS; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.abs(dx) != radius && Math.abs(dy) != radius) {
                        continue;
                    }
                    candidates.add(new GraphCanvasGridRect(targetCol + dx, targetRow + dy, colSpan, rowSpan));
                }
            }
        }
        return candidates;
    }

    /**
     * Squared Euclidean distance skips the square root but keeps the same order; for example, an
     * offset of (3,-4) gives 25.
     */
    private static int distanceSquared(int col, int row, int targetCol, int targetRow) {
        int dx = col - targetCol;
        int dy = row - targetRow;
        return dx * dx + dy * dy;
    }
}
