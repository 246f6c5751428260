/*
 * Picks whether an input reads a block side or a wireless link.
 */
package com.brabefen.synaxis.foundation.redstone;

public enum RedstoneSourceKind {
    SIDE,
    WIRELESS
}
