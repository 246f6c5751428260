/*
 * Pairs an exposed bus port reference with a flag marking it missing.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

public record BusExposedPortEntry(BusExposedPortRef ref, boolean missing) {
}
