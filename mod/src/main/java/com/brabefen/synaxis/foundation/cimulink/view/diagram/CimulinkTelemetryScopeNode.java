/*
 * Contract for diagram nodes that record telemetry samples on a fixed number of channels, each
 * tied to an input port, and that expose per-channel snapshots for drawing.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;

import java.util.List;

public interface CimulinkTelemetryScopeNode {
    /**
     * The shown implementation accepts channel indices only from 0 to CHANNEL_COUNT - 1 and
     * ignores the rest.
     */
    int CHANNEL_COUNT = 4;

    String scopeId();

    SignalType signalType();

    String inputPortId(int channel);

    int channelIndex(PortModel port);

    void setChannelSource(int channel, String label);

    void clearChannel(int channel);

    void clearAllChannels();

    void accept(int channel, CimulinkTelemetrySample sample);

    List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> channelSnapshots();
}
