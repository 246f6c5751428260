/*
 * Reads and writes node option values stored as embedded constants on each option's port in a
 * LowDragLib2 node graph model. Every getter finds the option by id through option and value, then
 * type-checks the constant's value. It returns the caller's fallback when the option, the port
 * constant or the value type is missing or unsuitable. The Node overloads only unwrap the node's
 * NodeModel first. Setters go through setOption, which creates the embedded constant when needed,
 * and the normalize methods read x, y, z (and w) and write scaled values back the same way.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.constant.Constant;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeOption;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import java.util.Locale;
import java.util.Optional;

public final class CircuitLdGraphNodeOptions {
    private CircuitLdGraphNodeOptions() {
    }

    /**
     * Returns the fallback when the node's model isn't a NodeModel, so callers get a value either
     * way.
     */
    public static String stringOption(Node node, String optionId, String fallback) {
        return node.getNodeModel() instanceof NodeModel model ? stringOption(model, optionId, fallback) : fallback;
    }

    public static String stringOption(NodeModel node, String optionId, String fallback) {
        Object value = value(node, optionId).orElse(null);
        // Blank strings count as unset, so "  " yields the fallback while " abc " yields "abc".
        return value instanceof String string && !string.isBlank() ? string.trim() : fallback;
    }

    public static int intOption(Node node, String optionId, int fallback) {
        return node.getNodeModel() instanceof NodeModel model ? intOption(model, optionId, fallback) : fallback;
    }

    public static int intOption(NodeModel node, String optionId, int fallback) {
        Object value = value(node, optionId).orElse(null);
        // Any Number is accepted and truncated by intValue, so a stored 2.7 reads as 2.
        return value instanceof Number number ? number.intValue() : fallback;
    }

    public static double doubleOption(NodeModel node, String optionId, double fallback) {
        Object value = value(node, optionId).orElse(null);
        // NaN and infinities are treated as unset and replaced by the fallback.
        return value instanceof Number number && Double.isFinite(number.doubleValue()) ? number.doubleValue() : fallback;
    }

    public static boolean boolOption(Node node, String optionId, boolean fallback) {
        return node.getNodeModel() instanceof NodeModel model ? boolOption(model, optionId, fallback) : fallback;
    }

    public static boolean boolOption(NodeModel node, String optionId, boolean fallback) {
        Object value = value(node, optionId).orElse(null);
        return value instanceof Boolean bool ? bool : fallback;
    }

    public static <E extends Enum<E>> E enumOption(Node node,
                                                   String optionId,
                                                   Class<E> enumType,
                                                   E fallback) {
        return node.getNodeModel() instanceof NodeModel model ? enumOption(model, optionId, enumType, fallback) : fallback;
    }

    public static <E extends Enum<E>> E enumOption(NodeModel node,
                                                   String optionId,
                                                   Class<E> enumType,
                                                   E fallback) {
        Object value = value(node, optionId).orElse(null);
        // A constant that already holds the enum is returned as is; otherwise a stored name is
        // parsed leniently below.
        if (enumType.isInstance(value)) {
            return enumType.cast(value);
        }
        if (value instanceof String string) {
            // A blank string falls back to the fallback's own name, and "rising-edge" becomes
            // "RISING_EDGE" before lookup.
            String name = normalizedEnumName(string, fallback.name());
            try {
                return Enum.valueOf(enumType, name);
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    public static void setStringOption(NodeModel node, String optionId, String value) {
        setOption(node, optionId, value);
    }

    public static void setIntOption(NodeModel node, String optionId, int value) {
        setOption(node, optionId, value);
    }

    public static void setDoubleOption(NodeModel node, String optionId, double value) {
        setOption(node, optionId, value);
    }

    public static void setBoolOption(NodeModel node, String optionId, boolean value) {
        setOption(node, optionId, value);
    }

    public static void setEnumOption(NodeModel node, String optionId, Enum<?> value) {
        setOption(node, optionId, value);
    }

    public static void setOption(NodeModel node, String optionId, Object value) {
        // Nothing happens when the node has no option with this id.
        option(node, optionId).ifPresent(option -> {
            var port = option.getPortModel();
            // A port may start without a constant, so one is created before writing.
            if (port.getEmbeddedValue() == null) {
                port.createEmbeddedValueIfNeeded();
            }
            var constant = port.getEmbeddedValue();
            // trySetValue is attempted first; if it reports failure, setValue writes the value
            // instead.
            if (constant != null && !constant.trySetValue(value)) {
                constant.setValue(value);
            }
        });
    }

    public static void normalizeVec3Options(NodeModel node) {
        double x = doubleOption(node, CircuitLdGraphTypes.X_VALUE_OPTION, 0.0);
        double y = doubleOption(node, CircuitLdGraphTypes.Y_VALUE_OPTION, 0.0);
        double z = doubleOption(node, CircuitLdGraphTypes.Z_VALUE_OPTION, 0.0);
        double length = Math.sqrt(x * x + y * y + z * z);
        // A zero or non-finite vector has no direction, so the options are left unchanged;
        // otherwise, e.g. (3, 4, 0) becomes (0.6, 0.8, 0) with w written as 1.0.
        if (!Double.isFinite(length) || length < 1.0e-9) {
            return;
        }
        setVectorOptions(node, x / length, y / length, z / length, 1.0);
    }

    public static void normalizeQuaternionOptions(NodeModel node) {
        double x = doubleOption(node, CircuitLdGraphTypes.X_VALUE_OPTION, 0.0);
        double y = doubleOption(node, CircuitLdGraphTypes.Y_VALUE_OPTION, 0.0);
        double z = doubleOption(node, CircuitLdGraphTypes.Z_VALUE_OPTION, 0.0);
        // w defaults to 1.0, so a node without a w option still normalizes as though the scalar
        // part were 1.
        double w = doubleOption(node, CircuitLdGraphTypes.W_VALUE_OPTION, 1.0);
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // A degenerate quaternion is reset to (0, 0, 0, 1); otherwise, e.g. (0, 0, 3, 4) has
        // length 5 and becomes (0, 0, 0.6, 0.8).
        if (!Double.isFinite(length) || length < 1.0e-9) {
            setVectorOptions(node, 0.0, 0.0, 0.0, 1.0);
            return;
        }
        setVectorOptions(node, x / length, y / length, z / length, w / length);
    }

    public static Optional<NodeOption> option(NodeModel node, String optionId) {
        // A null node or id yields empty, which every getter turns into its fallback.
        if (node == null || optionId == null) {
            return Optional.empty();
        }
        // When several options share an id, the first in the node's list wins; REAL_VALUE_OPTION
        // and BOOL_VALUE_OPTION both use "value" and so resolve to the same option.
        return node.getNodeOptions().stream()
                .filter(option -> optionId.equals(option.getId()))
                .findFirst();
    }

    /**
     * Each write is skipped on its own for any component the node has no option for.
     */
    private static void setVectorOptions(NodeModel node, double x, double y, double z, double w) {
        setDoubleOption(node, CircuitLdGraphTypes.X_VALUE_OPTION, x);
        setDoubleOption(node, CircuitLdGraphTypes.Y_VALUE_OPTION, y);
        setDoubleOption(node, CircuitLdGraphTypes.Z_VALUE_OPTION, z);
        setDoubleOption(node, CircuitLdGraphTypes.W_VALUE_OPTION, w);
    }

    public static String normalizedEnumName(String value, String fallback) {
        // The fallback is used only for null or blank input, and trimming happens after the
        // choice, so a blank value with fallback "AND" yields "AND".
        String source = value == null || value.isBlank() ? fallback : value;
        return source.trim()
                .replace('-', '_')
                .replace(' ', '_')
                .toUpperCase(Locale.ROOT);
    }

    private static Optional<Object> value(NodeModel node, String optionId) {
        // Any step may come up empty: no option, no port constant or a null value all end as an
        // empty Optional.
        return option(node, optionId)
                .map(NodeOption::getPortModel)
                .map(PortModel::getEmbeddedValue)
                .map(Constant::getValue);
    }
}
