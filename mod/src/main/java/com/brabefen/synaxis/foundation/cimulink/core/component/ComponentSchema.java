/*
 * Holds a component's input and output port lists and checks them on construction. A null list
 * becomes empty, every input must have INPUT direction and every output OUTPUT, and no name may
 * repeat across the two lists. Lookups by name either return the first matching port or throw.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record ComponentSchema(List<PortDef> inputs, List<PortDef> outputs) {
    public ComponentSchema {
        // Lists are copied before any check runs, so later changes to the caller's lists cannot
        // slip past the checks; List.copyOf also rejects null elements.
        inputs = List.copyOf(inputs == null ? List.of() : inputs);
        outputs = List.copyOf(outputs == null ? List.of() : outputs);
        requireDirection(inputs, PortDirection.INPUT);
        requireDirection(outputs, PortDirection.OUTPUT);
        requireUnique(inputs, outputs);
    }

    public static ComponentSchema of(List<PortDef> inputs, List<PortDef> outputs) {
        return new ComponentSchema(inputs, outputs);
    }

    public PortDef input(String name) {
        return find(inputs, name, "input");
    }

    public PortDef output(String name) {
        return find(outputs, name, "output");
    }

    public boolean hasInput(String name) {
        return inputs.stream().anyMatch(port -> port.name().equals(name));
    }

    public boolean hasOutput(String name) {
        return outputs.stream().anyMatch(port -> port.name().equals(name));
    }

    /**
     * Throws on the first port whose direction differs from the expected one.
     */
    private static void requireDirection(List<PortDef> ports, PortDirection expected) {
        ports.stream()
                .filter(port -> port.direction() != expected)
                .findFirst()
                .ifPresent(port -> {
                    throw new IllegalArgumentException("Port " + port.name() + " must be " + expected);
                });
    }

    /**
     * One map spans both lists, so an input and an output may not share a name: inputs [a] with
     * outputs [a] throws when the output is added.
     */
    private static void requireUnique(List<PortDef> inputs, List<PortDef> outputs) {
        Map<String, PortDef> seen = new LinkedHashMap<>();
        for (PortDef port : inputs) {
            if (seen.put(port.name(), port) != null) {
                throw new IllegalArgumentException("Duplicate component port: " + port.name());
            }
        }
        for (PortDef port : outputs) {
            if (seen.put(port.name(), port) != null) {
                throw new IllegalArgumentException("Duplicate component port: " + port.name());
            }
        }
    }

    /**
     * Linear search by name; a missing name throws IllegalArgumentException naming the role, while
     * hasInput and hasOutput answer false instead.
     */
    private static PortDef find(List<PortDef> ports, String name, String role) {
        return ports.stream()
                .filter(port -> port.name().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown " + role + " port: " + name));
    }
}
