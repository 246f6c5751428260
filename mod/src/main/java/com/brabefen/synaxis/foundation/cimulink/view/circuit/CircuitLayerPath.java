/*
 * Immutable address of a nested circuit layer, given as the node ids to enter in turn from the
 * root circuit; an empty list is the root. The constructor copies the segments and rejects null or
 * system node ids. child and parent return new paths and leave this one unchanged, so a path can
 * be stored as a map value and compared with record equality.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public record CircuitLayerPath(List<NodeId> segments) {
    private static final CircuitLayerPath ROOT = new CircuitLayerPath(List.of());

    public CircuitLayerPath {
        segments = segments == null ? List.of() : List.copyOf(segments);
        for (NodeId segment : segments) {
            requireSegment(segment);
        }
    }

    public static CircuitLayerPath root() {
        return ROOT;
    }

    /**
     * Null or empty input returns the shared root instance; otherwise each string becomes one
     * NodeId, so ["a", "b"] builds a two-segment path.
     */
    public static CircuitLayerPath ofStrings(List<String> segments) {
        if (segments == null || segments.isEmpty()) {
            return root();
        }
        return new CircuitLayerPath(segments.stream().map(NodeId::new).toList());
    }

    /**
     * Checks the segment before copying, so an invalid segment fails here and never reaches the
     * constructor.
     */
    public CircuitLayerPath child(NodeId segment) {
        requireSegment(segment);
        List<NodeId> next = new ArrayList<>(segments);
        next.add(segment);
        return new CircuitLayerPath(next);
    }

    public CircuitLayerPath child(String segment) {
        return child(new NodeId(segment));
    }

    public Optional<CircuitLayerPath> parent() {
        if (segments.isEmpty()) {
            return Optional.empty();
        }
        // Drops the last segment; a one-segment path yields an empty list, which equals root.
        return Optional.of(new CircuitLayerPath(segments.subList(0, segments.size() - 1)));
    }

    public boolean isRoot() {
        return segments.isEmpty();
    }

    public int depth() {
        return segments.size();
    }

    public Optional<NodeId> lastSegment() {
        return segments.isEmpty() ? Optional.empty() : Optional.of(segments.getLast());
    }

    public List<String> encodedSegments() {
        return segments.stream().map(NodeId::value).toList();
    }

    @Override
    public String toString() {
        // Root prints as "root"; deeper paths join the segment values with slashes. The reader's
        // invalid-path diagnostic embeds this text.
        return segments.isEmpty() ? "root" : String.join("/", encodedSegments());
    }

    private static void requireSegment(NodeId segment) {
        if (segment == null) {
            throw new IllegalArgumentException("Circuit layer path segment cannot be null");
        }
        if (segment.isSystem()) {
            throw new IllegalArgumentException("Circuit layer path cannot use system node: " + segment);
        }
    }
}
