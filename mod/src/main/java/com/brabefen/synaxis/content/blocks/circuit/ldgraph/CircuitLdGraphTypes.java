/*
 * Holds the circuit graph's type handles, option and port ids, and helpers that build indexed
 * option ids and input ports. Signal type handles and their conversions delegate to
 * SynaxisLdGraphTypes, so both layers share one mapping between signal kinds and graph types. The
 * static block gives three bounded integer types a custom editor that clamps every read and write
 * to the type's range. Option ids are plain strings compared with NodeOption ids by
 * CircuitLdGraphNodeOptions, so changing a value here changes which stored option a node reads.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.configurator.IConfigurable;
import com.lowdragmc.lowdraglib2.configurator.annotation.ConfigNumber;
import com.lowdragmc.lowdraglib2.configurator.ui.NumberConfigurator;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandleHelpers;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.ui.ldgraph.SynaxisLdGraphTypes;

import net.minecraft.network.chat.Component;

public final class CircuitLdGraphTypes {
    public static final TypeHandle VEC3_SIGNAL = SynaxisLdGraphTypes.VEC3_SIGNAL;
    public static final TypeHandle QUATERNION_SIGNAL = SynaxisLdGraphTypes.QUATERNION_SIGNAL;
    public static final TypeHandle POSE_SIGNAL = SynaxisLdGraphTypes.POSE_SIGNAL;
    public static final TypeHandle TWIST_SIGNAL = SynaxisLdGraphTypes.TWIST_SIGNAL;
    public static final TypeHandle BUNDLE_SIGNAL = SynaxisLdGraphTypes.BUNDLE_SIGNAL;
    /**
     * Integer-backed custom types whose ranges are enforced only by the configurator registered in
     * the static block.
     */
    public static final TypeHandle INPUT_COUNT_1_TO_6 = TypeHandleHelpers.customType(Integer.class, "synaxis:circuit_input_count_1_to_6", "Input Count");
    public static final TypeHandle INPUT_COUNT_2_TO_6 = TypeHandleHelpers.customType(Integer.class, "synaxis:circuit_input_count_2_to_6", "Input Count");
    public static final TypeHandle SHIFTER_DELAY_0_TO_64 = TypeHandleHelpers.customType(Integer.class, "synaxis:circuit_shifter_delay_0_to_64", "Delay");
    public static final String SIGNAL_TYPE_OPTION = "signal_type";
    /**
     * REAL_VALUE_OPTION and BOOL_VALUE_OPTION share the id "value", so a node stores either kind
     * under the same option.
     */
    public static final String REAL_VALUE_OPTION = "value";
    public static final String BOOL_VALUE_OPTION = "value";
    public static final String X_VALUE_OPTION = "x";
    public static final String Y_VALUE_OPTION = "y";
    public static final String Z_VALUE_OPTION = "z";
    public static final String W_VALUE_OPTION = "w";
    public static final String SIGNAL_MODE_OPTION = "signal_mode";
    public static final String INPUT_COUNT_OPTION = "input_count";
    /**
     * Indexed ids are formed by appending the index, e.g. weightOption(0) is "weight0" and
     * inputInvertOption(2) is "input_invert2".
     */
    public static final String WEIGHT_OPTION_PREFIX = "weight";
    public static final String REDUCE_MODE_OPTION = "reduce_mode";
    public static final String FLIP_FLOP_MODE_OPTION = "flip_flop_mode";
    public static final String CLOCK_MODE_OPTION = "clock_mode";
    public static final String INITIAL_VALUE_OPTION = "initial_value";
    public static final String SHIFTER_DELAY_OPTION = "delay";
    public static final String LOW_PASS_TAU_OPTION = "tau";
    public static final String COMPARISON_MODE_OPTION = "comparison_mode";
    public static final String EPSILON_OPTION = "epsilon";
    public static final String PID_KP_OPTION = "kp";
    public static final String PID_KI_OPTION = "ki";
    public static final String PID_KD_OPTION = "kd";
    public static final String PID_OUTPUT_MIN_OPTION = "output_min";
    public static final String PID_OUTPUT_MAX_OPTION = "output_max";
    public static final String PID_INTEGRAL_MIN_OPTION = "integral_min";
    public static final String PID_INTEGRAL_MAX_OPTION = "integral_max";
    public static final String PID_DEADBAND_OPTION = "deadband";
    public static final String PID_DERIVATIVE_MODE_OPTION = "derivative_mode";
    public static final String PID_ANTI_WINDUP_OPTION = "anti_windup";
    public static final String PID_DERIVATIVE_FILTER_TAU_OPTION = "derivative_filter_tau";
    public static final String PID_OUTPUT_RATE_LIMIT_OPTION = "output_rate_limit";
    public static final String PID_INITIAL_INTEGRAL_OPTION = "initial_integral";
    public static final String VECTOR_ADAPTER_MODE_OPTION = "vector_adapter_mode";
    public static final String NESTED_DEFINITION_OPTION = "nested_definition";
    public static final String NESTED_LAYOUT_OPTION = "nested_layout";
    public static final String IMU_TRANSFORM_TO_LOCAL_OPTION = "transform_to_local";
    public static final String BUS_CONFIG_OPTION = "bus_config";
    public static final String BUS_DEVICE_OPTION = "bus_device";
    public static final String BUS_PORT_OPTION = "bus_port";
    public static final String BUS_SIGNAL_MODE_OPTION = "bus_signal_mode";
    public static final String LUACUIT_PORTS_OPTION = "luacuit_ports";
    public static final String LUACUIT_CODE_OPTION = "luacuit_code";
    public static final String LUACUIT_PORT_OPTION = "luacuit_port";
    public static final String LUACUIT_SIGNAL_MODE_OPTION = "luacuit_signal_mode";
    public static final String INPUT_INVERT_OPTION_PREFIX = "input_invert";
    public static final String OUTPUT_INVERT_OPTION = "output_invert";
    public static final String OUT_PORT = "out";
    public static final String IN_PORT = "in";
    static {
        // Static initializers run in textual order, so the three handles declared above already
        // exist when they are registered here.
        registerBoundedInt(INPUT_COUNT_1_TO_6, 1, 6);
        registerBoundedInt(INPUT_COUNT_2_TO_6, 2, 6);
        registerBoundedInt(SHIFTER_DELAY_0_TO_64, 0, 64);
    }

    private CircuitLdGraphTypes() {
    }

    /**
     * Installs an editor for values of this type: an integer number field limited to min..max with
     * a wheel step of 1.
     */
    private static void registerBoundedInt(TypeHandle handle, int min, int max) {
        // The editor's getter reads the stored value, treating a non-number as min, then clamps
        // it; e.g. a stored 9 on the 1-to-6 type shows as 6.
        TypeHandleHelpers.setCustomConfigurable(handle, (value, ignored) -> IConfigurable.create(group -> {
            var configurator = new NumberConfigurator(
                    "",
                    () -> clampInt(intValue(value.getValue(), min), min, max),
                    next -> {
                        // Entered values are clamped before storing, so 0 on the 2-to-6 type is
                        // saved as 2, and listeners are notified after the write.
                        value.setValue(clampInt(next, min, max));
                        value.notifyValueChanged();
                    },
                    min,
                    value.forceUpdate()
            ).setType(ConfigNumber.Type.INTEGER).setRange(min, max).setWheel(1);
            // Gives the text field a fixed narrow width.
            configurator.textField.getLayout().width(28.0F);
            group.addConfigurator(configurator);
        }));
    }

    private static int intValue(Object value, int fallback) {
        return value instanceof Number number ? number.intValue() : fallback;
    }

    private static int clampInt(Number value, int min, int max) {
        // A null number clamps to min.
        int candidate = value == null ? min : value.intValue();
        return Math.max(min, Math.min(max, candidate));
    }

    /**
     * These conversion helpers forward to SynaxisLdGraphTypes and add no behavior of their own.
     */
    public static TypeHandle typeHandle(SignalKind kind) {
        return SynaxisLdGraphTypes.typeHandle(kind);
    }

    public static TypeHandle typeHandle(SignalType type) {
        return SynaxisLdGraphTypes.typeHandle(type);
    }

    public static SignalType signalType(TypeHandle typeHandle) {
        return SynaxisLdGraphTypes.signalType(typeHandle);
    }

    public static boolean isSignalTypeHandle(TypeHandle typeHandle) {
        return SynaxisLdGraphTypes.isSignalTypeHandle(typeHandle);
    }

    public static SignalType signalType(String encoded) {
        return SynaxisLdGraphTypes.signalType(encoded);
    }

    public static SignalType signalType(SignalKind kind) {
        return SynaxisLdGraphTypes.signalType(kind);
    }

    public static SignalKind signalKind(String encoded) {
        return SynaxisLdGraphTypes.signalKind(encoded);
    }

    public static String signalTypeName(SignalType type) {
        return SynaxisLdGraphTypes.signalTypeName(type);
    }

    public static String signalTypeDisplayName(SignalType type) {
        return SynaxisLdGraphTypes.signalTypeDisplayName(type);
    }

    public static String signalKindDisplayName(SignalKind kind) {
        return SynaxisLdGraphTypes.signalKindDisplayName(kind);
    }

    /**
     * Delegates to CircuitLdGraphText, which shows a null type as a real signal.
     */
    public static Component signalTitle(SignalType type, String name) {
        return CircuitLdGraphText.signalTitle(type, name);
    }

    /**
     * Builds the per-input weight option id from WEIGHT_OPTION_PREFIX and the index.
     */
    public static String weightOption(int index) {
        return WEIGHT_OPTION_PREFIX + index;
    }

    public static String inputInvertOption(int index) {
        return INPUT_INVERT_OPTION_PREFIX + index;
    }

    public static PortModel addInputPortWithoutEmbedded(Node owner, String portId, TypeHandle type, Component displayName) {
        // Ports can only be added through a NodeModel; any other model type ends in the
        // IllegalStateException below.
        if (owner.getNodeModel() instanceof NodeModel nodeModel) {
            // NO_EMBEDDED_CONSTANT keeps the port from carrying an embedded constant of its own;
            // the other optional arguments are left null.
            var port = nodeModel.addInputPort(
                    portId,
                    type,
                    null,
                    null,
                    PortModelOptions.NO_EMBEDDED_CONSTANT,
                    null,
                    null
            );
            // A null displayName keeps the port's default title.
            if (displayName != null) {
                port.setTitle(displayName);
            }
            return port;
        }
        throw new IllegalStateException("Circuit LDGraph input ports require a NodeModel owner");
    }
}
