/*
 * Lifecycle of an endpoint record; TOMBSTONED records are dropped whenever the graph is saved.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

public enum EndpointRecordState {
    RESOLVED,
    UNLOADED,
    TOMBSTONED
}
