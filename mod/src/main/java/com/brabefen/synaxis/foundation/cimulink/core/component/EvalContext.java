/*
 * Carries what a component sees while running: execution domain, tick, time step, game services,
 * its execution scope and the owner inherited from its parent. owner() resolves the scope's owner
 * reference. withScope passes the current owner down, so a nested scope marked inherited reuses
 * it.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

import java.util.Optional;

public record EvalContext(
        ExecutionDomain domain,
        long tick,
        double timeStep,
        CimulinkGameServices services,
        ComponentExecutionScope scope,
        CimulinkExecutionOwner inheritedOwner
) {

    /**
     * Default context at tick 0 with a 0.05 step, no scope and no inherited owner.
     */
    public static final EvalContext GAME_TICK = new EvalContext(ExecutionDomain.GAME_TICK, 0L, 0.05D, CimulinkGameServices.EMPTY);

    public EvalContext(ExecutionDomain domain, long tick, double timeStep) {
        this(domain, tick, timeStep, CimulinkGameServices.EMPTY);
    }

    public EvalContext(ExecutionDomain domain, long tick, double timeStep, CimulinkGameServices services) {
        this(domain, tick, timeStep, services, ComponentExecutionScope.none(), CimulinkExecutionOwner.EMPTY);
    }

    public EvalContext {
        domain = domain == null ? ExecutionDomain.GAME_TICK : domain;
        services = services == null ? CimulinkGameServices.EMPTY : services;
        scope = scope == null ? ComponentExecutionScope.none() : scope;
        inheritedOwner = inheritedOwner == null ? CimulinkExecutionOwner.EMPTY : inheritedOwner;
        // The time step must be finite and non-negative. Zero is allowed, while NaN, infinity or a
        // negative value throws.
        if (!Double.isFinite(timeStep) || timeStep < 0.0D) {
            throw new IllegalArgumentException("Invalid Cimulink time step: " + timeStep);
        }
    }

    public Optional<CimulinkExecutionOwner> owner() {
        ExecutionOwnerRef ownerRef = scope.ownerRef();
        if (ownerRef instanceof ExecutionOwnerRef.Endpoint endpoint) {
            // Endpoint owners are looked up through the game services, so the result depends on
            // what those services can resolve.
            return services.resolveOwner(endpoint);
        }
        if (ownerRef instanceof ExecutionOwnerRef.Inherited) {
            return inheritedOwner.present() ? Optional.of(inheritedOwner) : Optional.empty();
        }
        return Optional.empty();
    }

    public EvalContext withScope(ComponentExecutionScope nextScope) {
        // The current scope's resolved owner becomes the inherited owner of the new context. For
        // example, an endpoint scope followed by an inherited child resolves to that endpoint's
        // owner.
        CimulinkExecutionOwner parentOwner = owner().orElse(CimulinkExecutionOwner.EMPTY);
        return new EvalContext(domain, tick, timeStep, services, nextScope, parentOwner);
    }

}
