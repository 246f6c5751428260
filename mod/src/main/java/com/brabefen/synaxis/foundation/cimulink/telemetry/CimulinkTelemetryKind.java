/*
 * Selects what a telemetry address reads: a node input, a node output or a Luacuit watch value.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

public enum CimulinkTelemetryKind {
    INPUT,
    OUTPUT,
    LUACUIT_WATCH
}
