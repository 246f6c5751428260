/*
 * Immutable description of a circuit before compilation: its public input and output ports, its
 * nodes and the links between ports. The compact constructor replaces null lists with empty ones
 * and copies each list. It then checks port directions and name uniqueness, throwing
 * IllegalArgumentException on the first violation. Links are stored as given. Lookups by public
 * port name scan the lists linearly.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record CircuitDefinition(
    List<PortDef> publicInputs,
    List<PortDef> publicOutputs,
    List<NodeDef> nodes,
    List<LinkDef> links
) {
    public CircuitDefinition {
        // Copying comes before validation, so the checks run on the same lists the record keeps;
        // List.copyOf also throws NullPointerException on null elements.
        publicInputs = List.copyOf(publicInputs == null ? List.of() : publicInputs);
        publicOutputs = List.copyOf(publicOutputs == null ? List.of() : publicOutputs);
        nodes = List.copyOf(nodes == null ? List.of() : nodes);
        links = List.copyOf(links == null ? List.of() : links);
        requireDirection(publicInputs, PortDirection.INPUT);
        requireDirection(publicOutputs, PortDirection.OUTPUT);
        // Inputs and outputs share one name space, so an input x together with an output x is
        // rejected as a duplicate.
        requireUniquePublicPorts(publicInputs, publicOutputs);
        requireUniqueNodes(nodes);
    }

    public static CircuitDefinition empty() {
        return new CircuitDefinition(List.of(), List.of(), List.of(), List.of());
    }

    /**
     * Names are unique by construction, so at most one port matches; an unknown name throws
     * instead of returning null.
     */
    public PortDef publicInput(String name) {
        return publicInputs.stream()
            .filter(port -> port.name().equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown public input: " + name));
    }

    public PortDef publicOutput(String name) {
        return publicOutputs.stream()
            .filter(port -> port.name().equals(name))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown public output: " + name));
    }

    /**
     * Reports only the first port whose direction is wrong.
     */
    private static void requireDirection(List<PortDef> ports, PortDirection direction) {
        ports.stream()
            .filter(port -> port.direction() != direction)
            .findFirst()
            .ifPresent(port -> {
                throw new IllegalArgumentException("Public port " + port.name() + " must be " + direction);
            });
    }

    private static void requireUniquePublicPorts(List<PortDef> inputs, List<PortDef> outputs) {
        Map<String, PortDef> seen = new LinkedHashMap<>();
        for (PortDef port : inputs) {
            if (seen.put(port.name(), port) != null) {
                throw new IllegalArgumentException("Duplicate public port: " + port.name());
            }
        }
        for (PortDef port : outputs) {
            if (seen.put(port.name(), port) != null) {
                throw new IllegalArgumentException("Duplicate public port: " + port.name());
            }
        }
    }

    /**
     * NodeId is a record, so two nodes whose ids have the same text collide here.
     */
    private static void requireUniqueNodes(List<NodeDef> nodes) {
        Map<NodeId, NodeDef> seen = new LinkedHashMap<>();
        for (NodeDef node : nodes) {
            if (seen.put(node.id(), node) != null) {
                throw new IllegalArgumentException("Duplicate circuit node: " + node.id());
            }
        }
    }
}
