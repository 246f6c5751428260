/*
 * Result of compiling a CircuitDefinition against a component registry. It holds the resolved
 * nodes by id, the combinational and temporal evaluation orders, each target port's link source,
 * the dependency summary and the diagnostics. All collections are copied into unmodifiable ones.
 * Only the summary and the diagnostics may be null, and they become empty.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;

import java.util.List;
import java.util.Map;

public record CompiledCircuit(
    CircuitDefinition definition,
    ComponentRegistry registry,
    Map<NodeId, NodeExecution> nodes,
    List<NodeExecution> combinationalOrder,
    List<NodeExecution> temporalOrder,
    Map<PortRef, PortRef> incomingLinks,
    DependencySummary dependencySummary,
    List<CircuitDiagnostic> diagnostics
) {
    public CompiledCircuit {
        nodes = Map.copyOf(nodes);
        combinationalOrder = List.copyOf(combinationalOrder);
        temporalOrder = List.copyOf(temporalOrder);
        incomingLinks = Map.copyOf(incomingLinks);
        dependencySummary = dependencySummary == null ? DependencySummary.EMPTY : dependencySummary;
        diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics);
    }

    /**
     * CircuitRuntime refuses to start when this is true, so warnings alone do not block execution.
     */
    public boolean hasErrors() {
        return diagnostics.stream().anyMatch(d -> d.severity() == CircuitDiagnostic.Severity.ERROR);
    }
}
