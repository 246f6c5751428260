/*
 * Sealed set of ways a scope can name its owner: no owner, a specific endpoint, or whatever owner
 * the enclosing context passes down. None and Inherited are shared singletons, and
 * EvalContext.owner handles these cases.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public sealed interface ExecutionOwnerRef permits ExecutionOwnerRef.None, ExecutionOwnerRef.Endpoint, ExecutionOwnerRef.Inherited {

    static ExecutionOwnerRef none() {
        return None.INSTANCE;
    }

    static ExecutionOwnerRef inherited() {
        return Inherited.INSTANCE;
    }

    static ExecutionOwnerRef endpoint(EndpointId endpointId) {
        return new Endpoint(endpointId);
    }

    record None() implements ExecutionOwnerRef {

        private static final None INSTANCE = new None();

    }

    record Endpoint(EndpointId endpointId) implements ExecutionOwnerRef {

        /**
         * An endpoint reference without an id is rejected at construction.
         */
        public Endpoint {
            if (endpointId == null) {
                throw new IllegalArgumentException("Endpoint owner ref requires an endpoint id");
            }
        }

    }

    record Inherited() implements ExecutionOwnerRef {

        private static final Inherited INSTANCE = new Inherited();

    }

}
