/*
 * An immutable path of trimmed segments that names a node, joined with '/' when printed; root()
 * gives the one-segment "circuit" path, and child() appends a segment to a copy, leaving the
 * receiver unchanged.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import java.util.ArrayList;
import java.util.List;

public record CircuitNodePath(List<String> segments) {
    private static final CircuitNodePath ROOT = new CircuitNodePath(List.of("circuit"));

    /**
     * A null or empty list gets the same segments as root(); otherwise each segment is validated
     * and the result is made unmodifiable by toList().
     */
    public CircuitNodePath {
        if (segments == null || segments.isEmpty()) {
            segments = List.of("circuit");
        } else {
            segments = segments.stream()
                .map(CircuitNodePath::requireSegment)
                .toList();
        }
    }

    public static CircuitNodePath root() {
        return ROOT;
    }

    public static CircuitNodePath root(String segment) {
        return new CircuitNodePath(List.of(requireSegment(segment)));
    }

    public CircuitNodePath child(String segment) {
        var next = new ArrayList<String>(segments);
        next.add(requireSegment(segment));
        return new CircuitNodePath(next);
    }

    @Override
    public String toString() {
        return String.join("/", segments);
    }

    private static String requireSegment(String segment) {
        if (segment == null || segment.isBlank()) {
            throw new IllegalArgumentException("Circuit node path segment cannot be blank");
        }
        // Separators inside a segment become '_', so " a/b " turns into "a_b" and the '/' joins
        // made by toString cannot be mistaken for segment boundaries.
        return segment.trim().replace('/', '_').replace('\\', '_');
    }
}
