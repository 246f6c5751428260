/*
 * One directed connection from a source port to a target port. Null endpoints are rejected, as are
 * links that use a public output as source or a public input as target.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

public record LinkDef(PortRef from, PortRef to) {
    public LinkDef {
        if (from == null || to == null) {
            throw new IllegalArgumentException("Circuit link endpoints cannot be null");
        }
        if (from.isPublicOutput()) {
            throw new IllegalArgumentException("Public output cannot be used as a link source");
        }
        if (to.isPublicInput()) {
            throw new IllegalArgumentException("Public input cannot be used as a link target");
        }
    }
}
