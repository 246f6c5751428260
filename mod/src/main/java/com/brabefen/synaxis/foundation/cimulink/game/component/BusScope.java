package com.brabefen.synaxis.foundation.cimulink.game.component;

/**
 * Scope choices for a bus; BusConfig uses SELF_CLUSTER when none is given.
 */
public enum BusScope {
    SELF_BODY,
    SELF_CLUSTER
}
