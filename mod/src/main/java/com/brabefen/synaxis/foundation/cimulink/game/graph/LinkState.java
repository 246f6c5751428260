/*
 * Link states; links read from NBT start as PENDING_BOTH, and TOMBSTONED links are never written.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

public enum LinkState {
    RESOLVED,
    PENDING_SOURCE,
    PENDING_TARGET,
    PENDING_BOTH,
    STALE_SCHEMA,
    INVALID,
    TOMBSTONED
}
