/*
 * Describes a component's behaviour: whether outputs follow inputs within a call, whether it holds
 * state across steps, whether it has side effects, which execution domains it supports, and which
 * inputs each output reads immediately. Static factories build the common shapes from a component
 * schema.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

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
        // Null or empty domain sets default to GAME_TICK, so a component always claims at least
        // one domain.
        domains = domains == null || domains.isEmpty() ? Set.of(ExecutionDomain.GAME_TICK) : Set.copyOf(domains);
        // Rebuilds the map so every inner set is immutable and null input sets become empty.
        // Map.copyOf then drops the insertion order and throws on a null output name.
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (immediateDependencies != null) {
            immediateDependencies.forEach((output, inputs) -> copy.put(
                    output,
                    inputs == null ? Set.of() : Set.copyOf(inputs)
            ));
        }
        immediateDependencies = Map.copyOf(copy);
    }

    public static ComponentSemantics pureCombinational(ComponentSchema schema) {
        // Every output is taken to depend on every input.
        Set<String> inputNames = schema.inputs().stream()
                .map(port -> port.name())
                .collect(Collectors.toUnmodifiableSet());
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), inputNames));
        return new ComponentSemantics(true, false, false, allDomains(), dependencies);
    }

    public static ComponentSemantics source(ComponentSchema schema) {
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Outputs read no inputs, yet the component is still flagged combinational rather than
        // temporal.
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(true, false, false, allDomains(), dependencies);
    }

    public static ComponentSemantics temporal(ComponentSchema schema) {
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(false, true, false, allDomains(), dependencies);
    }

    public static ComponentSemantics hybrid(ComponentSchema schema, Map<String, Set<String>> immediateDependencies) {
        return new ComponentSemantics(true, true, false, allDomains(), immediateDependencies);
    }

    public static Set<ExecutionDomain> allDomains() {
        return Set.copyOf(EnumSet.allOf(ExecutionDomain.class));
    }

}
