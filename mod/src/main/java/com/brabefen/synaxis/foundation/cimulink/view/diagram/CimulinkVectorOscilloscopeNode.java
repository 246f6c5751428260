/*
 * Diagram node with four VEC3 input ports, each feeding a channel that buffers up to 240 recent
 * telemetry samples. onDefinePorts creates the ports and the port-id-to-channel map that
 * channelIndex relies on. accept appends a sample, trims the oldest and writes the latest preview
 * into the port title. setChannelSource relabels a channel and empties its history, while
 * clearChannel resets its state fully. channelSnapshots hands renderers copies of each history.
 * The nested ViewState keeps the rotation and an auto-scaling axis length for a 3D view.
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

public final class CimulinkVectorOscilloscopeNode extends Node implements CimulinkTelemetryScopeNode {
    /**
     * Once a channel holds more samples than this, the oldest ones are dropped.
     */
    private static final int MAX_HISTORY = 240;

    /**
     * A new random id is generated for each instance.
     */
    private final String scopeId = UUID.randomUUID().toString();
    private final String[] inputPortIds = new String[CHANNEL_COUNT];
    /**
     * Rebuilt on every port definition; channelIndex returns -1 for any port missing from it.
     */
    private final Map<String, Integer> channelsByPortId = new LinkedHashMap<>();
    private final ChannelState[] channels = new ChannelState[CHANNEL_COUNT];
    private final ViewState viewState = new ViewState();

    public CimulinkVectorOscilloscopeNode() {
        // Every channel gets state up front, so accept and snapshots never see a null slot.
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
        return SignalType.VEC3;
    }

    public Component getDisplayName() {
        return Component.literal("Vector Oscilloscope");
    }

    public ViewState viewState() {
        return viewState;
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Clearing first stops stale ids from surviving a redefinition; if the model is not a
        // NodeModel, the map stays empty.
        channelsByPortId.clear();
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        for (int index = 0; index < CHANNEL_COUNT; index++) {
            String portId = portId(index);
            inputPortIds[index] = portId;
            channelsByPortId.put(portId, index);
            PortModel port = nodeModel.addInputPort(
                    portId,
                    SynaxisLdGraphTypes.typeHandle(signalType()),
                    null,
                    null,
                    PortModelOptions.NO_EMBEDDED_CONSTANT,
                    null,
                    null
            );
            // The title is built from the channel's current preview, so previews survive port
            // redefinition.
            port.setTitle(channelTitle(index));
        }
    }

    @Override
    public String inputPortId(int channel) {
        // Also returns null for a valid channel whose ports have not been defined yet.
        return validChannel(channel) ? inputPortIds[channel] : null;
    }

    @Override
    public int channelIndex(PortModel port) {
        if (port == null) {
            return -1;
        }
        return channelsByPortId.getOrDefault(port.getPortId(), -1);
    }

    @Override
    public void setChannelSource(int channel, String label) {
        if (!validChannel(channel)) {
            return;
        }
        // A null or blank label falls back to "CH" plus the one-based channel number. The preview
        // and history are reset so samples from the previous source do not mix with the new one.
        channels[channel].label = label != null && !label.isBlank() ? label : "CH" + (channel + 1);
        channels[channel].preview = "...";
        channels[channel].history.clear();
        updatePortTitle(channel);
    }

    @Override
    public void clearChannel(int channel) {
        if (!validChannel(channel)) {
            return;
        }
        // A fresh state also restores the default label, unlike setChannelSource.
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
        // For example, the 241st sample evicts the oldest, keeping the size at MAX_HISTORY.
        while (state.history.size() > MAX_HISTORY) {
            state.history.removeFirst();
        }
        updatePortTitle(channel);
    }

    @Override
    public List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> channelSnapshots() {
        List<CimulinkDiagramClientModel.OscilloscopeChannelSnapshot> snapshots = new ArrayList<>();
        for (ChannelState channel : channels) {
            snapshots.add(channel.snapshot());
        }
        return snapshots;
    }

    private Component channelTitle(int channel) {
        ChannelState state = channels[channel];
        // Titles read like "CH1 ..." until a sample arrives and replaces the preview.
        return Component.literal("CH" + (channel + 1) + " " + state.preview);
    }

    private void updatePortTitle(int channel) {
        if (!(getNodeModel() instanceof NodeModel nodeModel)) {
            return;
        }
        String portId = inputPortId(channel);
        // The title update is skipped when the port id is unknown or the model has no such input.
        PortModel port = portId == null ? null : (PortModel) nodeModel.getInputsById().get(portId);
        if (port != null) {
            port.setTitle(channelTitle(channel));
        }
    }

    private static String portId(int channel) {
        // Channel 0 gives "vector_scope_ch_1".
        return ("vector_scope_ch_" + (channel + 1)).toLowerCase(Locale.ROOT);
    }

    private static boolean validChannel(int channel) {
        return channel >= 0 && channel < CHANNEL_COUNT;
    }

    /**
     * Camera rotation and axis length for the vector view; it survives channel clears because it
     * lives outside ChannelState.
     */
    public static final class ViewState {
        private static final double MIN_AXIS_LENGTH = 1.0;
        private static final double MAX_AXIS_LENGTH = 1E300;
        /**
         * Adds 12% headroom above the longest vector before rounding.
         */
        private static final double SCALE_MARGIN = 1.12;
        private static final double SHRINK_THRESHOLD = 0.45;

        private float yaw = -0.72F;
        private float pitch = 0.48F;
        private double axisLength = MIN_AXIS_LENGTH;

        public float yaw() {
            return yaw;
        }

        public float pitch() {
            return pitch;
        }

        public double axisLength() {
            return axisLength;
        }

        public void rotate(float deltaYaw, float deltaPitch) {
            yaw += deltaYaw;
            // Pitch is clamped to ±1.20 so the view cannot flip over, while yaw keeps accumulating
            // without bound.
            pitch = clamp(pitch + deltaPitch, -1.20F, 1.20F);
        }

        public double updateAxisLength(double maxVectorLength) {
            // Non-finite input leaves the axis unchanged. For example, starting at 1, a max of 3
            // gives 3.36, which rounds to 5. A later max of 1.5 gives 1.68, which rounds to 2, and
            // 2 is below 5 × 0.45 = 2.25, so the axis shrinks. A max of 1.9 rounds to 5 and the
            // axis stays put.
            if (!Double.isFinite(maxVectorLength)) {
                return axisLength;
            }
            double target = niceAxisLength(Math.max(MIN_AXIS_LENGTH, maxVectorLength * SCALE_MARGIN));
            // Grow immediately, shrink only once the data falls well below the current axis.
            if (target > axisLength || target < axisLength * SHRINK_THRESHOLD) {
                axisLength = target;
            }
            return axisLength;
        }

        // Rounds up to 1, 2 or 5 times a power of ten.
        private static double niceAxisLength(double value) {
            // For example, 0.5 returns 1 because of the floor, 3.36 becomes 5, and 730 has
            // exponent 100 and normalized 7.3, so it becomes 1000.
            if (!Double.isFinite(value) || value <= MIN_AXIS_LENGTH) {
                return MIN_AXIS_LENGTH;
            }
            value = Math.min(value, MAX_AXIS_LENGTH);
            double exponent = Math.pow(10.0, Math.floor(Math.log10(value)));
            double normalized = value / exponent;
            double nice;
            if (normalized <= 1.0) {
                nice = 1.0;
            } else if (normalized <= 2.0) {
                nice = 2.0;
            } else if (normalized <= 5.0) {
                nice = 5.0;
            } else {
                nice = 10.0;
            }
            double result = nice * exponent;
            // Any overflow or result above the cap collapses to MAX_AXIS_LENGTH.
            return Double.isFinite(result) ? Math.min(result, MAX_AXIS_LENGTH) : MAX_AXIS_LENGTH;
        }

        private static float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    /**
     * Mutable per-channel state; the index is fixed, and the color is derived from it when a
     * snapshot is taken.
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
            // List.copyOf gives the renderer a fixed copy, so later accept calls don't change a
            // snapshot already taken.
            return new CimulinkDiagramClientModel.OscilloscopeChannelSnapshot(index, label, preview, CimulinkDiagramClientModel.channelColor(index), List.copyOf(history));
        }
    }
}
