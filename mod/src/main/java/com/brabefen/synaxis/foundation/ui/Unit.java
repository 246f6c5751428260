/*
 * Single-value type for commands that carry no payload, as action commands do.
 */
package com.brabefen.synaxis.foundation.ui;

public enum Unit {
    INSTANCE
}
