/*
 * Describes how a component behaves when scheduled. It records whether the component computes
 * outputs combinationally, keeps temporal state or has side effects. It also records which
 * execution domains it may run in and, for each output name, the input names that output reads
 * immediately. Factory methods build common shapes from a schema.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record ComponentSemantics(
        boolean combinational,
        boolean temporal,
        boolean sideEffect,
        Set<ExecutionDomain> domains,
        Map<String, Set<String>> immediateDependencies
) {
    public ComponentSemantics {
        // A null or empty domain set means GAME_TICK only, not no domains.
        domains = domains == null || domains.isEmpty()
                ? Set.of(ExecutionDomain.GAME_TICK)
                : Set.copyOf(domains);
        // Each input set is copied, with null becoming empty; Map.copyOf then makes the map
        // immutable but does not keep insertion order.
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (immediateDependencies != null) {
            immediateDependencies.forEach((output, inputs) -> copy.put(output, inputs == null ? Set.of() : Set.copyOf(inputs)));
        }
        immediateDependencies = Map.copyOf(copy);
    }

    public static ComponentSemantics pureCombinational(ComponentSchema schema) {
        // Every output depends on every input, so inputs a and b with output y give {y: {a, b}}.
        Set<String> inputNames = schema.inputs().stream()
                .map(PortDef::name)
                .collect(Collectors.toUnmodifiableSet());
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), inputNames));
        return new ComponentSemantics(true, false, false, allDomains(), dependencies);
    }

    /**
     * Combinational, but no output depends on any input.
     */
    public static ComponentSemantics source(ComponentSchema schema) {
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(true, false, false, allDomains(), dependencies);
    }

    /**
     * Temporal only, and no output depends on an input within one evaluation.
     */
    public static ComponentSemantics temporal(ComponentSchema schema) {
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(false, true, false, allDomains(), dependencies);
    }

    public static Set<ExecutionDomain> allDomains() {
        return Set.copyOf(EnumSet.allOf(ExecutionDomain.class));
    }
}
