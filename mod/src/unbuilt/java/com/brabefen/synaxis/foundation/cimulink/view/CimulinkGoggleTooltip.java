/*
 * Turns an endpoint's port values and network diagnostics into plain text, then parses that text
 * back into indented, colored tooltip lines. previewText emits lines such as "in: a=1.000,
 * b=(0.000, 1.000, 0.000)". appendPreview recognizes the "in:" and "out:" prefixes, and
 * splitPortTokens cuts each such line into one entry per port; any other line is shown gray.
 * Callers build the strings with previewText and diagnosticsText and pass them to
 * addToGoggleTooltip, which adds the title, preview and diagnostics in that order.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CimulinkGoggleTooltip {
    private static final String DEFAULT_TITLE = "Cimulink";

    private CimulinkGoggleTooltip() {}

    public static String previewText(
        EndpointId endpointId,
        EndpointDefinition definition,
        CimulinkNetworkRuntime network
    ) {
        // Without a definition no ports are listed; the network alone chooses between offline
        // (null or not runnable) and idle.
        if (definition == null) {
            return network == null || !network.runnable() ? "offline" : "idle";
        }
        String portText = previewSummary("in", definition.schema().inputs(), true, endpointId, network)
            + previewSummary("out", definition.schema().outputs(), false, endpointId, network);
        boolean offline = network == null || !network.runnable();
        if (portText.isBlank()) {
            return offline ? "offline" : "idle";
        }
        // trim drops previewSummary's trailing newline; when offline, a "status: offline" line
        // comes first and is later shown as a plain gray line.
        return offline ? "status: offline\n" + portText.trim() : portText.trim();
    }

    public static String diagnosticsText(CimulinkNetworkRuntime network) {
        if (network == null) {
            return "";
        }
        // Keeps the first three diagnostics, one "severity: message" per line.
        return network.diagnostics().stream()
            .map(diagnostic -> diagnostic.severity() + ": " + diagnostic.message())
            .limit(3)
            .collect(Collectors.joining("\n"));
    }

    public static boolean addToGoggleTooltip(List<Component> tooltip, String title, String preview, String diagnostics) {
        // Returns false only for a null list; otherwise the title line is always added, even when
        // preview and diagnostics are empty.
        if (tooltip == null) {
            return false;
        }
        appendTitle(tooltip, title);
        appendPreview(tooltip, preview);
        appendDiagnostics(tooltip, diagnostics);
        return true;
    }

    private static String previewSummary(
        String label,
        List<PortDef> ports,
        boolean inputs,
        EndpointId endpointId,
        CimulinkNetworkRuntime network
    ) {
        // No ports means no line at all, so an "in:" or "out:" prefix never appears alone.
        if (ports == null || ports.isEmpty()) {
            return "";
        }
        String joined = ports.stream()
            .map(port -> port.name() + "=" + format(signalValue(endpointId, port, inputs, network)))
            .collect(Collectors.joining(", "));
        return label + ": " + joined + "\n";
    }

    private static SignalValue signalValue(
        EndpointId endpointId,
        PortDef port,
        boolean input,
        CimulinkNetworkRuntime network
    ) {
        if (port == null) {
            return null;
        }
        // The port's default value stands in when there is no network or endpoint, when the
        // network has no value, or when the lookup throws IllegalArgumentException.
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

    private static void appendTitle(List<Component> tooltip, String title) {
        // The line always starts with "Cimulink" in aqua, and a different non-blank title follows
        // in white; title "Drive" gives "Cimulink Drive".
        String safeTitle = title == null || title.isBlank() ? DEFAULT_TITLE : title.trim();
        var line = Component.literal("    ")
            .append(Component.literal(DEFAULT_TITLE).withStyle(ChatFormatting.AQUA));
        if (!DEFAULT_TITLE.equals(safeTitle)) {
            line.append(Component.literal(" ")).append(Component.literal(safeTitle).withStyle(ChatFormatting.WHITE));
        }
        tooltip.add(line);
    }

    private static void appendPreview(List<Component> tooltip, String preview) {
        if (preview == null || preview.isBlank()) {
            return;
        }
        // \R matches any line break, so text split on \n or \r\n yields the same lines.
        for (String rawLine : preview.split("\\R")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("in:")) {
                appendPorts(tooltip, true, line.substring("in:".length()));
            } else if (line.startsWith("out:")) {
                appendPorts(tooltip, false, line.substring("out:".length()));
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
    // so commas inside vector values stay part of the value.
    private static List<String> splitPortTokens(String ports) {
        List<String> tokens = new ArrayList<>();
        int start = 0;
        int depth = 0;
        // For "a=(1.000, 2.000), b=true", the first comma is at depth 1 and is kept. The second is
        // at depth 0 and " b=true" looks like a port, giving tokens "a=(1.000, 2.000)" and "
        // b=true".
        for (int i = 0; i < ports.length(); i++) {
            char c = ports.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Clamped so a stray ')' cannot drive depth negative and block later splits.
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
     * True only if some non-whitespace character comes before the first '='; a comma or
     * parenthesis first, or reaching the end, gives false.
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

    private static Component portLine(boolean input, String token) {
        // "in " carries a trailing space so it is as wide as "out" and names line up.
        var line = Component.literal("    ")
            .append(Component.literal(input ? "in " : "out")
                .withStyle(input ? ChatFormatting.GREEN : ChatFormatting.AQUA))
            .append(Component.literal(" "));
        // Splits at the first '=', so "p=pos=(...) rot=(...)" gives name "p" and value "pos=(...)
        // rot=(...)"; a token without '=' is shown whole in white.
        int equals = token.indexOf('=');
        if (equals < 0) {
            return line.append(Component.literal(token).withStyle(ChatFormatting.WHITE));
        }
        String name = token.substring(0, equals).trim();
        String value = token.substring(equals + 1).trim();
        return line
            .append(Component.literal(name).withStyle(ChatFormatting.GRAY))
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

    private static String format(SignalValue value) {
        if (value == null) {
            return "-";
        }
        // A pattern switch with no default compiles only while its cases cover every SignalValue
        // type, so a new type needs a case here; Pose and Twist format their parts recursively.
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

    private static String formatReal(double value) {
        // Non-finite values use Double.toString, giving NaN, Infinity or -Infinity.
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        // Locale.ROOT keeps '.' as the decimal mark, so the only commas in preview text are
        // separators that splitPortTokens handles; 1.5 becomes "1.500".
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
