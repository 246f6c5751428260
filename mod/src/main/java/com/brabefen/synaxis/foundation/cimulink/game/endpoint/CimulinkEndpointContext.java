/*
 * Bundles what an endpoint hook receives: the endpoint's id, the evaluation context, access to its
 * signals and the game services. The compact constructor rejects any null component, so code
 * reading a context can use all four without checks. Domain, tick and time step simply read
 * through to the evaluation context.
 */
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

public record CimulinkEndpointContext(
        EndpointId endpointId,
        EvalContext evalContext,
        EndpointSignalAccess signals,
        CimulinkGameServices services
) {

    public CimulinkEndpointContext {
        if (endpointId == null) {
            throw new IllegalArgumentException("Endpoint context requires an endpoint id");
        }
        if (evalContext == null) {
            throw new IllegalArgumentException("Endpoint context requires an eval context");
        }
        if (signals == null) {
            throw new IllegalArgumentException("Endpoint context requires signal access");
        }
        if (services == null) {
            throw new IllegalArgumentException("Endpoint context requires game services");
        }
    }

    public ExecutionDomain domain() {
        return evalContext.domain();
    }

    public long tick() {
        return evalContext.tick();
    }

    public double timeStep() {
        return evalContext.timeStep();
    }
}
