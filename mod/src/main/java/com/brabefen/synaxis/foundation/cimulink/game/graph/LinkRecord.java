/*
 * Immutable directed link between two endpoint ports, with a state and an optional diagnostic
 * message. Transitions build new records through withState.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;

import java.util.Optional;

public record LinkRecord(
        LinkId id,
        EndpointPortRef from,
        EndpointPortRef to,
        LinkState state,
        Optional<String> diagnostic
) {
    public LinkRecord {
        if (id == null) {
            throw new IllegalArgumentException("Link record requires an id");
        }
        if (from == null || to == null) {
            throw new IllegalArgumentException("Link record endpoints cannot be null");
        }
        // Only an exact self-loop is rejected: endpoint E port "a" to E port "a" throws, but E "a"
        // to E "b" is allowed.
        if (from.endpointId().equals(to.endpointId()) && from.port().equals(to.port())) {
            throw new IllegalArgumentException("Link record cannot connect a port to itself");
        }
        state = state == null ? LinkState.PENDING_BOTH : state;
        diagnostic = diagnostic == null ? Optional.empty() : diagnostic;
    }

    public static LinkRecord pending(LinkId id, EndpointPortRef from, EndpointPortRef to) {
        return new LinkRecord(id, from, to, LinkState.PENDING_BOTH, Optional.empty());
    }

    public LinkRecord resolved() {
        return withState(LinkState.RESOLVED, null);
    }

    public LinkRecord tombstoned() {
        return withState(LinkState.TOMBSTONED, "Link was explicitly disconnected");
    }

    /**
     * A null or blank diagnostic, e.g. "  ", becomes empty, which is how resolved() clears any
     * earlier message.
     */
    public LinkRecord withState(LinkState nextState, String nextDiagnostic) {
        return new LinkRecord(
                id,
                from,
                to,
                nextState,
                Optional.ofNullable(nextDiagnostic).filter(message -> !message.isBlank())
        );
    }
}
