/*
 * Immutable, display-ready description of one circuit layer: its path, title, public ports, node
 * and link summaries, layout and diagnostics. The constructor defaults every null reference and
 * copies each list. A snapshot built from partial data, such as the empty one the reader returns
 * for a bad path, can therefore be read without null checks.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Optional;

public record CircuitLayerSnapshot(
        CircuitLayerPath path,
        String title,
        List<PortDef> publicInputs,
        List<PortDef> publicOutputs,
        List<NodeSummary> nodes,
        List<LinkSummary> links,
        GraphLayout layout,
        List<String> diagnostics
) {
    public CircuitLayerSnapshot {
        path = path == null ? CircuitLayerPath.root() : path;
        // A blank title falls back to the last segment's value, or "Circuit" at the root.
        title = title == null || title.isBlank() ? defaultTitle(path) : title;
        publicInputs = List.copyOf(publicInputs == null ? List.of() : publicInputs);
        publicOutputs = List.copyOf(publicOutputs == null ? List.of() : publicOutputs);
        nodes = List.copyOf(nodes == null ? List.of() : nodes);
        links = List.copyOf(links == null ? List.of() : links);
        layout = layout == null ? GraphLayout.empty() : layout;
        diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
    }

    /**
     * A layer with no content and at most one diagnostic. It passes a null title so the
     * constructor derives the title from the path.
     */
    public static CircuitLayerSnapshot empty(CircuitLayerPath path, String diagnostic) {
        return new CircuitLayerSnapshot(
                path,
                null,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                GraphLayout.empty(),
                diagnostic == null || diagnostic.isBlank() ? List.of() : List.of(diagnostic)
        );
    }

    /**
     * Linear search that returns the first summary whose node id matches; a null id gives empty.
     */
    public Optional<NodeSummary> node(NodeId nodeId) {
        if (nodeId == null) {
            return Optional.empty();
        }
        return nodes.stream()
                .filter(node -> node.nodeId().equals(nodeId))
                .findFirst();
    }

    private static String defaultTitle(CircuitLayerPath path) {
        return path == null ? "Circuit" : path.lastSegment().map(NodeId::value).orElse("Circuit");
    }

    /**
     * Per-node entry combining the node definition, its port schema, whether it holds an enterable
     * nested circuit, and the diagnostics for that node alone.
     */
    public record NodeSummary(
            NodeDef node,
            ComponentSchema schema,
            boolean enterable,
            List<String> diagnostics
    ) {
        public NodeSummary {
            if (node == null) {
                throw new IllegalArgumentException("Circuit layer node summary requires a node");
            }
            // A missing schema becomes the same empty schema the reader falls back to.
            schema = schema == null ? ComponentSchema.of(List.of(), List.of()) : schema;
            diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
        }

        public NodeId nodeId() {
            return node.id();
        }

        public ComponentTypeId componentType() {
            return node.type();
        }
    }

    /**
     * Wraps one link definition and rejects null, so every summary holds a link.
     */
    public record LinkSummary(LinkDef link) {
        public LinkSummary {
            if (link == null) {
                throw new IllegalArgumentException("Circuit layer link summary requires a link");
            }
        }
    }
}
