/*
 * Builds the Cimulink lines of a goggle tooltip. Both previewText overloads encode ports as text
 * lines such as "in: a=1.000, b=true" and "out: c=-"; one reads live values from a network
 * runtime, the other precomputed snapshot summaries. addToGoggleTooltip parses that text back into
 * one styled row per port, after a title row, and adds diagnostics in gold. The two sides meet
 * only through this text format, so a change to how previewSummary writes lines needs a matching
 * change in appendPreview and splitPortTokens.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CimulinkGoggleTooltip {
    private static final String DEFAULT_TITLE = "Cimulink";

    private CimulinkGoggleTooltip() {
    }

    /**
     * Without a definition there are no ports, so only the network decides: "idle" when runnable,
     * "offline" otherwise, including a null network. With ports and a network that is not
     * runnable, a "status: offline" line is prepended, which appendPreview shows as a plain gray
     * row.
     */
    public static String previewText(EndpointId endpointId, EndpointDefinition definition, CimulinkNetworkRuntime network) {
        if (definition == null) {
            return network != null && network.runnable() ? "idle" : "offline";
        }
        String portText = previewSummary("in", definition.schema().inputs(), true, endpointId, network)
                + previewSummary("out", definition.schema().outputs(), false, endpointId, network);
        boolean offline = network == null || !network.runnable();
        if (portText.isBlank()) {
            return offline ? "offline" : "idle";
        }
        return offline ? "status: offline\n" + portText.trim() : portText.trim();
    }

    /**
     * Keeps only the first three diagnostics, one "severity: message" per line. A null network
     * yields an empty string, which appendDiagnostics skips.
     */
    public static String diagnosticsText(CimulinkNetworkRuntime network) {
        if (network == null) {
            return "";
        }
        return network.diagnostics().stream()
                .map(diagnostic -> diagnostic.severity() + ": " + diagnostic.message())
                .limit(3)
                .collect(Collectors.joining("\n"));
    }

    /**
     * The title row is added even when preview and diagnostics are empty. False comes back only
     * when there is no list to add to.
     */
    public static boolean addToGoggleTooltip(List<Component> tooltip, String title, String preview, String diagnostics) {
        if (tooltip == null) {
            return false;
        }
        appendTitle(tooltip, title);
        appendPreview(tooltip, preview);
        appendDiagnostics(tooltip, diagnostics);
        return true;
    }

    public static boolean addToGoggleTooltip(List<Component> tooltip, CimulinkViewSnapshot.EndpointSummary endpoint) {
        if (endpoint == null) {
            return false;
        }
        return addToGoggleTooltip(tooltip, endpoint.displayName(), previewText(endpoint), endpoint.diagnostics());
    }

    /**
     * Unlike the runtime overload, this never reports offline, and an endpoint with no ports reads
     * "idle".
     */
    public static String previewText(CimulinkViewSnapshot.EndpointSummary endpoint) {
        if (endpoint == null) {
            return "";
        }
        String portText = previewSummary("in", endpoint.inputs())
                + previewSummary("out", endpoint.outputs());
        return portText.isBlank() ? "idle" : portText.trim();
    }

    /**
     * A null or empty list yields "", so no line is written for that side. Otherwise the line ends
     * in a newline, and the trim in previewText removes the last one.
     */
    private static String previewSummary(String label, List<CimulinkViewSnapshot.PortSummary> ports) {
        if (ports == null || ports.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(label.length() + ports.size() * 24).append(label).append(": ");
        boolean first = true;
        for (CimulinkViewSnapshot.PortSummary port : ports) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(port.name()).append('=').append(portPreview(port));
        }
        return builder.append('\n').toString();
    }

    private static String previewSummary(
            String label,
            List<PortDef> ports,
            boolean inputs,
            EndpointId endpointId,
            CimulinkNetworkRuntime network
    ) {
        if (ports == null || ports.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(label.length() + ports.size() * 24).append(label).append(": ");
        boolean first = true;
        for (PortDef port : ports) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            builder.append(port.name()).append('=')
                    .append(format(signalValue(endpointId, port, inputs, network)));
        }
        return builder.append('\n').toString();
    }

    /**
     * Falls back to the port's default in three cases: no network or endpoint, no value from the
     * runtime, or the runtime rejecting the name with IllegalArgumentException. A null port yields
     * null, which format prints as "-".
     */
    private static SignalValue signalValue(
            EndpointId endpointId,
            PortDef port,
            boolean input,
            CimulinkNetworkRuntime network
    ) {
        if (port == null) {
            return null;
        }
        if (network == null || endpointId == null) {
            return port.defaultValue();
        }
        try {
            return input
                    ? network.input(endpointId, port.name()).orElse(port.defaultValue())
                    : network.output(endpointId, port.name()).orElse(port.defaultValue());
        } catch (IllegalArgumentException ignored) {
            return port.defaultValue();
        }
    }

    private static String portPreview(CimulinkViewSnapshot.PortSummary port) {
        return port == null || port.preview() == null || port.preview().isBlank() ? "-" : port.preview();
    }

    /**
     * The fixed "Cimulink" label is always shown in aqua, and a custom title follows it in white.
     * A null, blank or "Cimulink" title yields just the label.
     */
    private static void appendTitle(List<Component> tooltip, String title) {
        String safeTitle = title == null || title.isBlank() ? DEFAULT_TITLE : title.trim();
        MutableComponent line = Component.literal("    ")
                .append(Component.literal(DEFAULT_TITLE).withStyle(ChatFormatting.AQUA));
        if (!DEFAULT_TITLE.equals(safeTitle)) {
            line.append(Component.literal(" "))
                    .append(Component.literal(safeTitle).withStyle(ChatFormatting.WHITE));
        }
        tooltip.add(line);
    }

    private static void appendPreview(List<Component> tooltip, String preview) {
        if (preview == null || preview.isBlank()) {
            return;
        }
        // Lines may be split by any line break. A line starting with "in:" or "out:" loses that
        // prefix and becomes one row per port.
        for (String rawLine : preview.split("\\R")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("in:")) {
                appendPorts(tooltip, true, line.substring(3));
            } else if (line.startsWith("out:")) {
                appendPorts(tooltip, false, line.substring(4));
            } else {
                tooltip.add(Component.literal("    ")
                        .append(Component.literal(line).withStyle(ChatFormatting.GRAY)));
            }
        }
    }

    private static void appendPorts(List<Component> tooltip, boolean input, String ports) {
        if (ports == null || ports.isBlank()) {
            return;
        }
        for (String rawToken : splitPortTokens(ports)) {
            String token = rawToken.trim();
            if (token.isEmpty()) {
                continue;
            }
            tooltip.add(portLine(input, token));
        }
    }

    // Splits on top-level commas only when the following segment starts a new "name=" entry,
    // so commas inside vector values such as "(1, 2, 3)" are kept together.
    private static List<String> splitPortTokens(String ports) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        int depth = 0;
        // Trace for "a=(1, 2), b=3": the two commas inside the parentheses are at depth 1 and are
        // skipped. The comma after ')' is at depth 0 and is followed by " b=", so the tokens are
        // "a=(1, 2)" and " b=3". A stray ')' cannot push depth below zero.
        for (int i = 0; i < ports.length(); i++) {
            char c = ports.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth = Math.max(0, depth - 1);
            } else if (c == ',' && depth == 0 && nextSegmentLooksLikePort(ports, i + 1)) {
                tokens.add(ports.substring(start, i));
                start = i + 1;
            }
        }
        tokens.add(ports.substring(start));
        return tokens;
    }

    /**
     * True only if some character other than whitespace and the delimiters comes before the next
     * '='. So " b=3" passes, while " 2)", " =3" and text with no '=' at all fail.
     */
    private static boolean nextSegmentLooksLikePort(String ports, int start) {
        boolean sawName = false;
        for (int i = start; i < ports.length(); i++) {
            char c = ports.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            if (c == '=') {
                return sawName;
            }
            if (c == ',' || c == '(' || c == ')') {
                return false;
            }
            sawName = true;
        }
        return false;
    }

    /**
     * "in " is padded to the width of "out" so names line up. Only the first '=' splits name from
     * value, so "p=pos=(0.000, 0.000, 0.000) rot=..." shows name "p" and a value starting with
     * "pos=". A token with no '=' is shown whole in white.
     */
    private static Component portLine(boolean input, String token) {
        MutableComponent line = Component.literal("    ")
                .append(Component.literal(input ? "in " : "out")
                        .withStyle(input ? ChatFormatting.GREEN : ChatFormatting.AQUA))
                .append(Component.literal(" "));
        int equals = token.indexOf('=');
        if (equals < 0) {
            return line.append(Component.literal(token).withStyle(ChatFormatting.WHITE));
        }
        String name = token.substring(0, equals).trim();
        String value = token.substring(equals + 1).trim();
        return line.append(Component.literal(name).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" = ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    private static void appendDiagnostics(List<Component> tooltip, String diagnostics) {
        if (diagnostics == null || diagnostics.isBlank()) {
            return;
        }
        for (String rawLine : diagnostics.split("\\R")) {
            String line = rawLine.trim();
            if (!line.isEmpty()) {
                tooltip.add(Component.literal("    ")
                        .append(Component.literal(line).withStyle(ChatFormatting.GOLD)));
            }
        }
    }

    /**
     * The switch has no default, so it must cover every SignalValue kind. Pose and Twist recurse
     * into their parts, and a Bundle shows only its field count.
     */
    private static String format(SignalValue value) {
        if (value == null) {
            return "-";
        }
        return switch (value) {
            case SignalValue.Real real -> formatReal(real.value());
            case SignalValue.Bool bool -> Boolean.toString(bool.value());
            case SignalValue.Vec3 vec3 -> "(" + formatReal(vec3.x()) + ", " + formatReal(vec3.y()) + ", " + formatReal(vec3.z()) + ")";
            case SignalValue.Quaternion quaternion -> "(" + formatReal(quaternion.x()) + ", " + formatReal(quaternion.y()) + ", " + formatReal(quaternion.z()) + ", " + formatReal(quaternion.w()) + ")";
            case SignalValue.Pose pose -> "pos=" + format(pose.position()) + " rot=" + format(pose.orientation());
            case SignalValue.Twist twist -> "vel=" + format(twist.velocity()) + " omg=" + format(twist.omega());
            case SignalValue.Bundle bundle -> "bundle[" + bundle.fields().size() + "]";
        };
    }

    // Fixed three-decimal formatting; very large magnitudes fall back to Double.toString
    // so that scaling by 1000 cannot overflow a long.
    private static String formatReal(double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        if (Math.abs(value) >= 9.0e15d) {
            return Double.toString(value);
        }
        // The sign comes from the rounded value, so -0.0004 rounds to 0 and prints "0.000" without
        // a minus, while -0.25 scales to -250 and prints "-0.250".
        long scaled = Math.round(value * 1000.0d);
        long absolute = Math.abs(scaled);
        long fraction = absolute % 1000L;
        StringBuilder builder = new StringBuilder(scaled < 0L ? 22 : 21);
        if (scaled < 0L) {
            builder.append('-');
        }
        builder.append(absolute / 1000L).append('.');
        // Fraction padding: 3.007 scales to 3007, and its fraction 7 gets two zeros, giving
        // "3.007". A fraction of 50 gets one zero, giving ".050".
        if (fraction < 100L) {
            builder.append('0');
        }
        if (fraction < 10L) {
            builder.append('0');
        }
        return builder.append(fraction).toString();
    }
}
