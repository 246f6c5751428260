/*
 * Immutable persisted view of one endpoint: its id, where it was last seen, its lifecycle state,
 * and optionally its last schema and paste session id. Each state change returns a new record.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Optional;
import java.util.UUID;

public record EndpointRecord(
        EndpointId id,
        EndpointAddress lastKnownAddress,
        EndpointRecordState state,
        Optional<ComponentSchema> lastKnownSchema,
        Optional<UUID> pasteSessionId
) {
    /**
     * Id and address are mandatory and throw if null. A null state defaults to UNLOADED and null
     * optionals become empty, so no component is ever null.
     */
    public EndpointRecord {
        if (id == null) {
            throw new IllegalArgumentException("Endpoint record requires an id");
        }
        if (lastKnownAddress == null) {
            throw new IllegalArgumentException("Endpoint record requires a last known address");
        }
        state = state == null ? EndpointRecordState.UNLOADED : state;
        lastKnownSchema = lastKnownSchema == null ? Optional.empty() : lastKnownSchema;
        pasteSessionId = pasteSessionId == null ? Optional.empty() : pasteSessionId;
    }

    /**
     * Snapshot of a live endpoint, marked RESOLVED with its definition's schema. The paste session
     * id is always empty here.
     */
    public static EndpointRecord resolved(CimulinkEndpoint endpoint) {
        return new EndpointRecord(
                endpoint.id(),
                endpoint.address(),
                EndpointRecordState.RESOLVED,
                Optional.of(endpoint.definition().schema()),
                Optional.empty()
        );
    }

    /**
     * Copies every field except state, so schema and paste session id carry through unchanged.
     */
    public EndpointRecord unloaded() {
        return new EndpointRecord(id, lastKnownAddress, EndpointRecordState.UNLOADED, lastKnownSchema, pasteSessionId);
    }

    public EndpointRecord tombstoned() {
        return new EndpointRecord(id, lastKnownAddress, EndpointRecordState.TOMBSTONED, lastKnownSchema, pasteSessionId);
    }
}
