/*
 * Holds a bus component's owner endpoint, scope, and enabled input and output port specs. The
 * constructor fills defaults for null fields and removes duplicate port specs from both lists.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record BusConfig(
    EndpointId ownerEndpointId,
    BusScope scope,
    List<BusPortSpec> enabledInputs,
    List<BusPortSpec> enabledOutputs
) implements ComponentConfig {

    private static final EndpointId UNBOUND_ENDPOINT = EndpointId.of(new UUID(0L, 0L));

    /**
     * A null owner becomes UNBOUND_ENDPOINT, and a null scope becomes SELF_CLUSTER.
     */
    public BusConfig {
        ownerEndpointId = ownerEndpointId == null ? UNBOUND_ENDPOINT : ownerEndpointId;
        scope = scope == null ? BusScope.SELF_CLUSTER : scope;
        enabledInputs = dedupe(enabledInputs);
        enabledOutputs = dedupe(enabledOutputs);
    }

    /**
     * Duplicates are judged by normalized human name, and the first occurrence wins in original
     * order. Null entries are skipped. Example: [A:x, a:X, B:y] becomes [A:x, B:y].
     */
    private static List<BusPortSpec> dedupe(List<BusPortSpec> specs) {
        if (specs == null || specs.isEmpty()) {
            return List.of();
        }

        Map<String, BusPortSpec> unique = new LinkedHashMap<>();
        for (BusPortSpec spec : specs) {
            if (spec == null) {
                continue;
            }
            unique.putIfAbsent(BusPortSpec.normalizeHumanName(spec.humanName()), spec);
        }
        // The result is unmodifiable, as is the empty list returned for null or empty input.
        return List.copyOf(unique.values());
    }
}
