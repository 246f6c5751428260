/*
 * Carries what one evaluation needs: the execution domain, tick number, time step and game
 * services.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

public record EvalContext(
        ExecutionDomain domain,
        long tick,
        double timeStep,
        CimulinkGameServices services
) {
    public static final EvalContext GAME_TICK =
            new EvalContext(ExecutionDomain.GAME_TICK, 0L, 0.05, CimulinkGameServices.EMPTY);

    /**
     * Convenience form that supplies empty services.
     */
    public EvalContext(ExecutionDomain domain, long tick, double timeStep) {
        this(domain, tick, timeStep, CimulinkGameServices.EMPTY);
    }

    /**
     * A null domain defaults to GAME_TICK and null services default to EMPTY. The time step must
     * be finite and non-negative, so 0 is allowed while NaN, infinities and negative values throw.
     */
    public EvalContext {
        domain = domain == null ? ExecutionDomain.GAME_TICK : domain;
        services = services == null ? CimulinkGameServices.EMPTY : services;
        if (!Double.isFinite(timeStep) || timeStep < 0.0D) {
            throw new IllegalArgumentException("Invalid Cimulink time step: " + timeStep);
        }
    }
}
