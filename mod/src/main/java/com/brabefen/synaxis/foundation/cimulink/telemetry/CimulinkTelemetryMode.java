/*
 * Telemetry watch modes. Only SCOPE resends samples with an unchanged signature; the others send
 * only the first sample or a changed one.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

public enum CimulinkTelemetryMode {
    SCOPE(true),
    LIVE_VALUE(false),
    WATCH_PANEL(false);

    private final boolean sendsUnchangedSamples;

    CimulinkTelemetryMode(boolean sendsUnchangedSamples) {
        this.sendsUnchangedSamples = sendsUnchangedSamples;
    }

    public boolean sendsUnchangedSamples() {
        return this.sendsUnchangedSamples;
    }
}
