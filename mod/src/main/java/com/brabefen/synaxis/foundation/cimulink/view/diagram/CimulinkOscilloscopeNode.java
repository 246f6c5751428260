/*
 * Implements a four-channel scope node for the diagram. Each channel has an input port, a label,
 * the latest preview text and a rolling history of telemetry samples. onDefinePorts creates the
 * ports and the map from port id to channel, accept appends samples and refreshes port titles, and
 * channelSnapshots copies the state out for drawing. One ChannelType applies to every port, so
 * cycling it clears all channels, and the ports take the new type only when onDefinePorts runs
 * again. Port titles update only while the node's model is a NodeModel.
 */
package com.brabefen.synaxis.foundation.cimulink.view.diagram;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;

public final class CimulinkOscilloscopeNode extends Node implements CimulinkTelemetryScopeNode {
    /**
     * Cap on samples kept per channel: when the 241st sample arrives, accept drops the oldest one.
     */
    private static final int MAX_HISTORY = 240;
    private static final int CHANNEL_COUNT = 4;

    public enum ChannelType {
        REAL(SignalType.REAL, "Real"),
        BOOLEAN(SignalType.BOOLEAN, "Bool");

        private final SignalType signalType;
        private final String displayName;

        ChannelType(SignalType signalType, String displayName) {
            this.signalType = signalType;
            this.displayName = displayName;
        }

        public SignalType signalType() {
            return signalType;
        }

        public Component displayName() {
            return Component.literal(displayName);
        }

        private ChannelType next() {
            ChannelType[] values = values();
            // Wraps by ordinal, so REAL becomes BOOLEAN and BOOLEAN becomes REAL again.
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * A random id generated fresh for each instance; the node element passes it to the graph model
     * to find this scope's wires.
     */
    private final String scopeId = UUID.randomUUID().toString();
    private final String[] inputPortIds = new String[CHANNEL_COUNT];
    /**
     * Filled only in onDefinePorts; until then channelIndex returns -1 for every port.
     */
    private final Map<String, Integer> channelsByPortId = new LinkedHashMap<>();
    private final ChannelState[] channels = new ChannelState[CHANNEL_COUNT];
    private ChannelType channelType = ChannelType.REAL;

    public CimulinkOscilloscopeNode() {
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            channels[index] = new ChannelState(index);
        }
    }

    @Override
    public String scopeId() {
        return scopeId;
    }

    @Override
    public SignalType signalType() {
        return channelType.signalType();
    }

    public Component getDisplayName() {
        return Component.literal(channelType.displayName + " Oscilloscope");
    }

    public ChannelType channelType() {
        return channelType;
    }

    public ChannelType cycleChannelType() {
        // All channels are reset, so samples recorded under the previous type are not shown under
        // the new one; the ports keep their old type until they are defined again.
        channelType = channelType.next();
        clearAllChannels();
        return channelType;
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The map is cleared first so a redefinition never keeps stale ids. If the model isn't a
        // NodeModel, the map stays empty and no ports are added.
        channelsByPortId.clear();
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            String portId = portId(index);
            inputPortIds[index] = portId;
            channelsByPortId.put(portId, index);
            // Each port is typed from the current channel type through SynaxisLdGraphTypes and has
            // no embedded constant, so only wires can feed it.
            PortModel port = nodeModel.addInputPort(portId, SynaxisLdGraphTypes.typeHandle(channelType.signalType()),
                    null, null, PortModelOptions.NO_EMBEDDED_CONSTANT, null, null);
            port.setTitle(channelTitle(index));
        }
    }

    @Override
    public String inputPortId(int channel) {
        // Returns null for an out-of-range channel and for any channel whose port has not been
        // defined yet.
        return validChannel(channel) ? inputPortIds[channel] : null;
    }

    @Override
    public int channelIndex(PortModel port) {
        if (port == null) {
            return -1;
        }
        // Returns -1 for a null port or for a port id this node did not create.
        return channelsByPortId.getOrDefault(port.getPortId(), -1);
    }

    @Override
    public void setChannelSource(int channel, String label) {
        if (!validChannel(channel)) {
            return;
        }
        // A null or blank label falls back to the 1-based default; for example, channel 2 becomes
        // "CH3". Preview and history are reset so samples from the previous source don't mix with
        // the new one.
        channels[channel].label = label == null || label.isBlank() ? "CH" + (channel + 1) : label;
        channels[channel].preview = "...";
        channels[channel].history.clear();
        updatePortTitle(channel);
    }

    @Override
    public void clearChannel(int channel) {
        if (!validChannel(channel)) {
            return;
        }
        // Replaces the whole state, which also restores the default label.
        channels[channel] = new ChannelState(channel);
        updatePortTitle(channel);
    }

    @Override
    public void clearAllChannels() {
        for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
            channels[channel] = new ChannelState(channel);
            updatePortTitle(channel);
        }
    }

    @Override
    public void accept(int channel, CimulinkTelemetrySample sample) {
        if (!validChannel(channel) || sample == null) {
            return;
        }
        ChannelState state = channels[channel];
        state.preview = sample.preview();
        state.history.addLast(sample);
        // Trims from the front, so the history keeps the newest MAX_HISTORY samples in arrival
        // order.
        while (state.history.size() > MAX_HISTORY) {
            state.history.removeFirst();
        }
        updatePortTitle(channel);
    }

    @Override
    public List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> channelSnapshots() {
        List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> snapshots = new ArrayList<>();
        // Snapshots come out in channel order 0 to 3. Each history is copied with List.copyOf, so
        // later accept calls do not change a snapshot already handed out.
        for (ChannelState channel : channels) {
            snapshots.add(channel.snapshot());
        }
        return snapshots;
    }

    private Component channelTitle(int channel) {
        ChannelState state = channels[channel];
        // The title shows the preview, not the label; before any sample arrives, channel 0 reads
        // "CH1 ...".
        return Component.literal("CH" + (channel + 1) + " " + state.preview);
    }

    private void updatePortTitle(int channel) {
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        String portId = inputPortId(channel);
        // The id can be null for an invalid channel, and the model may not contain the port, so
        // both cases skip the title update.
        PortModel port = portId == null ? null : (PortModel) nodeModel.getInputsById().get(portId);
        if (port != null) {
            port.setTitle(channelTitle(channel));
        }
    }

    private static String portId(int channel) {
        // Produces the ids scope_ch_1 through scope_ch_4; lower-casing uses the root locale, so
        // the ids don't depend on the system locale.
        return ("scope_ch_" + (channel + 1)).toLowerCase(Locale.ROOT);
    }

    private static boolean validChannel(int channel) {
        return channel >= 0 && channel < CHANNEL_COUNT;
    }

    /**
     * Holds the mutable state for one channel; it is replaced wholesale on clear rather than reset
     * field by field.
     */
    private static final class ChannelState {
        private final int index;
        private String label;
        private String preview = "...";
        private final ArrayDeque<CimulinkTelemetrySample> history = new ArrayDeque<>();

        private ChannelState(int index) {
            this.index = index;
            this.label = "CH" + (index + 1);
        }

        private CimulinkDiagramClientModel.OscilloscopeChannelSnapshot snapshot() {
            return new CimulinkDiagramClientModel.OscilloscopeChannelSnapshot(
                    index,
                    label,
                    preview,
                    CimulinkDiagramClientModel.channelColor(index),
                    List.copyOf(history)
            );
        }
    }

}
