/*
 * Walks a root circuit definition down a layer path and turns the layer it reaches into a
 * snapshot. resolveLayer drives the walk through childLayer and nestedLayer, entering a segment's
 * node only when it is a circuit-type node whose config holds a nested definition and layout.
 * snapshot and canEnter build on that walk. snapshotOf summarises each node with its schema from
 * the registry, whether it can be entered, and its own diagnostics, turning schema failures into
 * diagnostics instead of exceptions.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class CircuitLayerReader {
    /**
     * Looked up by node type to read each node's port schema.
     */
    private final ComponentRegistry registry;

    public CircuitLayerReader(ComponentRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("Circuit layer reader requires a component registry");
        }
        this.registry = registry;
    }

    /**
     * Uses an empty root layout because only the definition is returned.
     */
    public Optional<CircuitDefinition> resolve(CircuitDefinition root, CircuitLayerPath path) {
        return resolveLayer(root, path, GraphLayout.empty()).map(CircuitLayerDefinition::definition);
    }

    /**
     * Returns empty when root is null or when any segment fails to name an enterable node. A null
     * or root path returns root itself with rootLayout. Otherwise the layout is replaced by the
     * nested layout at each step, so for path a/b the reader finds node a in root, takes its
     * config's definition and layout, then finds b inside that definition.
     */
    public Optional<CircuitLayerDefinition> resolveLayer(CircuitDefinition root, CircuitLayerPath path, GraphLayout rootLayout) {
        if (root == null) {
            return Optional.empty();
        }
        CircuitLayerPath safePath = path == null ? CircuitLayerPath.root() : path;
        CircuitDefinition current = root;
        GraphLayout layout = rootLayout == null ? GraphLayout.empty() : rootLayout;
        for (NodeId segment : safePath.segments()) {
            Optional<CircuitLayerDefinition> child = childLayer(current, segment);
            if (child.isEmpty()) {
                return Optional.empty();
            }
            CircuitLayerDefinition childLayer = child.orElseThrow();
            current = childLayer.definition();
            layout = childLayer.layout();
        }
        return Optional.of(new CircuitLayerDefinition(current, layout));
    }

    public CircuitLayerSnapshot snapshot(CircuitDefinition root, CircuitLayerPath path) {
        return snapshot(root, path, GraphLayout.empty());
    }

    /**
     * A path that does not resolve still yields a snapshot, empty apart from one diagnostic naming
     * the path, so callers always receive a value.
     */
    public CircuitLayerSnapshot snapshot(CircuitDefinition root, CircuitLayerPath path, GraphLayout rootLayout) {
        CircuitLayerPath safePath = path == null ? CircuitLayerPath.root() : path;
        Optional<CircuitLayerDefinition> maybeLayer = resolveLayer(root, safePath, rootLayout);
        if (maybeLayer.isEmpty()) {
            return CircuitLayerSnapshot.empty(safePath, "Invalid circuit layer path: " + safePath);
        }
        CircuitLayerDefinition layer = maybeLayer.orElseThrow();
        return snapshotOf(layer.definition(), safePath, layer.layout());
    }

    public CircuitLayerSnapshot snapshotOf(CircuitDefinition definition, CircuitLayerPath path) {
        return snapshotOf(definition, path, GraphLayout.empty());
    }

    /**
     * A broken node never stops the loop. Its schema problems go both on its node summary and into
     * the layer-wide list, which keeps them in node order.
     */
    public CircuitLayerSnapshot snapshotOf(CircuitDefinition definition, CircuitLayerPath path, GraphLayout layout) {
        CircuitLayerPath safePath = path == null ? CircuitLayerPath.root() : path;
        CircuitDefinition safeDefinition = definition == null ? CircuitDefinition.empty() : definition;
        List<CircuitLayerSnapshot.NodeSummary> nodes = new ArrayList<>();
        List<String> diagnostics = new ArrayList<>();
        for (NodeDef node : safeDefinition.nodes()) {
            NodeSchemaResult schema = schema(node);
            diagnostics.addAll(schema.diagnostics());
            nodes.add(new CircuitLayerSnapshot.NodeSummary(
                    node,
                    schema.schema(),
                    childDefinition(safeDefinition, node.id()).isPresent(),
                    schema.diagnostics()
            ));
        }
        List<CircuitLayerSnapshot.LinkSummary> links = safeDefinition.links().stream()
                .map(CircuitLayerSnapshot.LinkSummary::new)
                .toList();
        // The title is the last segment's value, or "Circuit" at the root.
        return new CircuitLayerSnapshot(
                safePath,
                safePath.lastSegment().map(NodeId::value).orElse("Circuit"),
                safeDefinition.publicInputs(),
                safeDefinition.publicOutputs(),
                nodes,
                links,
                layout,
                diagnostics
        );
    }

    /**
     * True only when the path resolves and the named node in that layer holds a nested circuit.
     */
    public boolean canEnter(CircuitDefinition root, CircuitLayerPath path, NodeId nodeId) {
        return resolve(root, path)
                .flatMap(definition -> childDefinition(definition, nodeId))
                .isPresent();
    }

    public Optional<CircuitDefinition> childDefinition(CircuitDefinition definition, NodeId nodeId) {
        return childLayer(definition, nodeId).map(CircuitLayerDefinition::definition);
    }

    /**
     * Null inputs give empty. Only the first node with a matching id is checked, even if a later
     * node with the same id is a circuit.
     */
    public Optional<CircuitLayerDefinition> childLayer(CircuitDefinition definition, NodeId nodeId) {
        if (definition == null || nodeId == null) {
            return Optional.empty();
        }
        return definition.nodes().stream()
                .filter(node -> node.id().equals(nodeId))
                .findFirst()
                .flatMap(this::nestedLayer);
    }

    public Optional<CircuitDefinition> nestedDefinition(NodeDef node) {
        return nestedLayer(node).map(CircuitLayerDefinition::definition);
    }

    /**
     * A node opens a layer only when its type is the default circuit type id and its config is a
     * CircuitComponentConfig; either condition alone gives empty. The config's definition and
     * layout are used as they are, and CircuitLayerDefinition turns nulls into empty values.
     */
    public Optional<CircuitLayerDefinition> nestedLayer(NodeDef node) {
        if (node == null || !CircuitComponentType.DEFAULT_ID.equals(node.type())) {
            return Optional.empty();
        }
        if (node.config() instanceof CircuitComponentConfig config) {
            return Optional.of(new CircuitLayerDefinition(config.definition(), config.layout()));
        }
        return Optional.empty();
    }

    /**
     * An unknown type and a schema reader that throws a RuntimeException each produce the empty
     * schema plus one diagnostic naming the node, so one bad node cannot abort a whole snapshot.
     */
    private NodeSchemaResult schema(NodeDef node) {
        List<String> diagnostics = new ArrayList<>();
        ComponentSchema schema = registry.get(node.type())
                .map(type -> {
                    try {
                        return type.schema(node.config());
                    } catch (RuntimeException e) {
                        diagnostics.add("Failed to read schema for node " + node.id() + ": " + e.getMessage());
                        return ComponentSchema.of(List.of(), List.of());
                    }
                })
                .orElseGet(() -> {
                    diagnostics.add("Unknown component type for node " + node.id() + ": " + node.type());
                    return ComponentSchema.of(List.of(), List.of());
                });
        return new NodeSchemaResult(schema, diagnostics);
    }

    private record NodeSchemaResult(ComponentSchema schema, List<String> diagnostics) {
        private NodeSchemaResult {
            schema = schema == null ? ComponentSchema.of(List.of(), List.of()) : schema;
            diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
        }
    }

    /**
     * Definition and layout of one layer, with nulls replaced by empty values so callers can use
     * both directly.
     */
    public record CircuitLayerDefinition(CircuitDefinition definition, GraphLayout layout) {
        public CircuitLayerDefinition {
            definition = definition == null ? CircuitDefinition.empty() : definition;
            layout = layout == null ? GraphLayout.empty() : layout;
        }
    }
}
