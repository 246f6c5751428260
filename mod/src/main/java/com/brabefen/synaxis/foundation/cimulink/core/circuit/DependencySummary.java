/*
 * Maps each public output name to the public input names it depends on, held as a read-only copy.
 * A null map becomes empty, and a null input set becomes an empty set.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public record DependencySummary(Map<String, Set<String>> publicOutputToPublicInputs) {
    public static final DependencySummary EMPTY = new DependencySummary(Map.of());

    public DependencySummary {
        Map<String, Set<String>> copy = new LinkedHashMap<>();
        if (publicOutputToPublicInputs != null) {
            publicOutputToPublicInputs.forEach((output, inputs) -> copy.put(
                output,
                inputs == null ? Set.of() : Set.copyOf(inputs)
            ));
        }
        publicOutputToPublicInputs = Map.copyOf(copy);
    }

    /**
     * An output with no entry yields an empty set rather than null.
     */
    public Set<String> immediateInputsFor(String publicOutput) {
        return publicOutputToPublicInputs.getOrDefault(publicOutput, Set.of());
    }
}
