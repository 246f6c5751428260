/*
 * Lets an endpoint run code before and after a circuit tick and declare which execution domains it
 * accepts. Every method has a default, so NONE does nothing in the hooks and accepts only
 * GAME_TICK.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;

import java.util.EnumSet;
import java.util.Set;

public interface EndpointRuntimeBinding {
    EndpointRuntimeBinding NONE = new EndpointRuntimeBinding() {
    };

    /**
     * GAME_TICK is always allowed and null entries are ignored. A null query is treated as
     * GAME_TICK, so allowing() with no arguments accepts the same domains as NONE.
     */
    static EndpointRuntimeBinding allowing(ExecutionDomain... domains) {
        EnumSet<ExecutionDomain> allowed = EnumSet.of(ExecutionDomain.GAME_TICK);
        if (domains != null) {
            for (ExecutionDomain domain : domains) {
                if (domain != null) {
                    allowed.add(domain);
                }
            }
        }
        Set<ExecutionDomain> immutableAllowed = Set.copyOf(allowed);
        return new EndpointRuntimeBinding() {
            @Override
            public boolean allowDomain(ExecutionDomain domain) {
                return immutableAllowed.contains(domain == null ? ExecutionDomain.GAME_TICK : domain);
            }
        };
    }

    default void beforeCircuitTick(CimulinkEndpointContext ctx) {
    }

    default void afterCircuitTick(CimulinkEndpointContext ctx) {
    }

    default boolean allowDomain(ExecutionDomain domain) {
        return domain == ExecutionDomain.GAME_TICK;
    }
}
