/*
 * Identifies where a component runs: an owner reference plus a node path within the circuit tree.
 * The shared NONE and INHERITED scopes sit at the root path. Endpoint scopes name a concrete
 * owner. withPath and child derive nested scopes that keep the owner reference and change only the
 * path.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitNodePath;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public record ComponentExecutionScope(
        ExecutionOwnerRef ownerRef,
        CircuitNodePath path
) {

    private static final ComponentExecutionScope NONE = new ComponentExecutionScope(ExecutionOwnerRef.none(), CircuitNodePath.root());
    private static final ComponentExecutionScope INHERITED = new ComponentExecutionScope(ExecutionOwnerRef.inherited(), CircuitNodePath.root());

    public ComponentExecutionScope {
        // Nulls normalise to no owner and the root path.
        ownerRef = ownerRef == null ? ExecutionOwnerRef.none() : ownerRef;
        path = path == null ? CircuitNodePath.root() : path;
    }

    public static ComponentExecutionScope none() {
        return NONE;
    }

    public static ComponentExecutionScope inherited() {
        return INHERITED;
    }

    public static ComponentExecutionScope endpoint(EndpointId endpointId) {
        return new ComponentExecutionScope(ExecutionOwnerRef.endpoint(endpointId), CircuitNodePath.root());
    }

    public static ComponentExecutionScope endpoint(EndpointId endpointId, CircuitNodePath path) {
        return new ComponentExecutionScope(ExecutionOwnerRef.endpoint(endpointId), path);
    }

    public ComponentExecutionScope withPath(CircuitNodePath nextPath) {
        return new ComponentExecutionScope(ownerRef, nextPath);
    }

    /**
     * Each call nests one segment deeper below the current path, and the owner reference is
     * carried over unchanged.
     */
    public ComponentExecutionScope child(String segment) {
        return withPath(path.child(segment));
    }

}
