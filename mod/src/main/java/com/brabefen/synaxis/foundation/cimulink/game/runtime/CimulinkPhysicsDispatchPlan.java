/*
 * Carries the network runtimes and game services for one physics dispatch; the constructor copies
 * the network list, turning a null list or null services into empty ones, and empty() reports only
 * whether there are networks.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import java.util.List;

public record CimulinkPhysicsDispatchPlan(
        List<CimulinkNetworkRuntime> networks,
        CimulinkGameServices services
) {
    public static final CimulinkPhysicsDispatchPlan EMPTY = new CimulinkPhysicsDispatchPlan(
            List.of(),
            CimulinkGameServices.EMPTY
    );

    public CimulinkPhysicsDispatchPlan {
        networks = List.copyOf(networks == null ? List.of() : networks);
        services = services == null ? CimulinkGameServices.EMPTY : services;
    }

    public boolean empty() {
        return networks.isEmpty();
    }
}
