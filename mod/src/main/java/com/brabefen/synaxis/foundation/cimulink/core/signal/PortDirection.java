/*
 * Tells which way a PortDef faces: it is either an input or an output.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

public enum PortDirection {
    INPUT,
    OUTPUT
}
