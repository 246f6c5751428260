/*
 * Renders compiled circuits, and running ones, as plain-text reports for debugging.
 * describe(CompiledCircuit) writes its sections in a fixed order into one StringBuilder, with each
 * private append method adding one section: public ports, nodes, incoming links, combinational and
 * temporal order, output dependencies, then diagnostics. The runtime overload appends a Signals
 * section after that text. Sections built from maps are sorted by key text, so the same circuit
 * always yields the same report. Execution orders and diagnostics keep their list order. value()
 * turns a SignalValue into readable text, recursing into nested values.
 */
package com.brabefen.synaxis.foundation.cimulink.core.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class CircuitDebugFormatter {
    private CircuitDebugFormatter() {
    }

    public static String describe(CompiledCircuit compiled) {
        StringBuilder out = new StringBuilder();
        appendDefinition(out, compiled.definition());
        appendNodes(out, compiled);
        appendLinks(out, compiled);
        appendExecutionOrder(out, compiled);
        appendDependencies(out, compiled.dependencySummary());
        appendDiagnostics(out, compiled);
        return out.toString();
    }

    /**
     * Starts from the full compiled report, then appends signal values from a snapshot copy, so
     * the text shows values as they were at the moment of the call.
     */
    public static String describe(CircuitRuntime runtime) {
        StringBuilder out = new StringBuilder(describe(runtime.compiled()));
        appendSignals(out, runtime.signalSnapshot());
        return out.toString();
    }

    /**
     * Produces only the Diagnostics section, including the none line when there are no
     * diagnostics.
     */
    public static String diagnostics(CompiledCircuit compiled) {
        StringBuilder out = new StringBuilder();
        appendDiagnostics(out, compiled);
        return out.toString();
    }

    public static String signals(CircuitRuntime runtime) {
        StringBuilder out = new StringBuilder();
        appendSignals(out, runtime.signalSnapshot());
        return out.toString();
    }

    /**
     * Pose and Twist print their nested values through this same method, and a null at any level
     * prints as null instead of failing. Bundle entries are sorted by key, so a bundle with fields
     * b and a prints as BUNDLE(a=..., b=...).
     */
    public static String value(SignalValue value) {
        if (value == null) {
            return "null";
        }
        return switch (value) {
            case SignalValue.Real real -> "REAL(" + real.value() + ")";
            case SignalValue.Bool bool -> "BOOLEAN(" + bool.value() + ")";
            case SignalValue.Vec3 vec3 -> "VEC3(" + vec3.x() + ", " + vec3.y() + ", " + vec3.z() + ")";
            case SignalValue.Quaternion quat -> "QUATERNION(" + quat.x() + ", " + quat.y() + ", " + quat.z() + ", " + quat.w() + ")";
            case SignalValue.Pose pose -> "POSE(position=" + value(pose.position()) + ", orientation=" + value(pose.orientation()) + ")";
            case SignalValue.Twist twist -> "TWIST(velocity=" + value(twist.velocity()) + ", omega=" + value(twist.omega()) + ")";
            case SignalValue.Bundle bundle -> "BUNDLE(" + bundle.fields().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + value(entry.getValue()))
                .collect(Collectors.joining(", ")) + ")";
        };
    }

    private static void appendDefinition(StringBuilder out, CircuitDefinition definition) {
        out.append("Public inputs:\n");
        definition.publicInputs().forEach(port -> appendPort(out, port));
        out.append("Public outputs:\n");
        definition.publicOutputs().forEach(port -> appendPort(out, port));
    }

    private static void appendNodes(StringBuilder out, CompiledCircuit compiled) {
        out.append("Nodes:\n");
        // Nodes are sorted by id text because the compiled node map comes from Map.copyOf, whose
        // iteration order is unspecified.
        compiled.nodes().values().stream()
            .sorted(Comparator.comparing(node -> node.node().id().toString()))
            .forEach(node -> out.append("  ")
                .append(node.node().id())
                .append(" : ")
                .append(node.node().type())
                .append(" inputs=")
                .append(node.schema().inputs().stream().map(PortDef::name).toList())
                .append(" outputs=")
                .append(node.schema().outputs().stream().map(PortDef::name).toList())
                .append(" semantics=")
                .append(semantics(node))
                .append('\n'));
    }

    private static String semantics(NodeExecution node) {
        return "combinational=" + node.semantics().combinational()
            + ", temporal=" + node.semantics().temporal()
            + ", sideEffect=" + node.semantics().sideEffect()
            + ", domains=" + node.semantics().domains();
    }

    private static void appendLinks(StringBuilder out, CompiledCircuit compiled) {
        out.append("Incoming links:\n");
        // Each line shows a link target and its single source, for example adder.a <- $inputs.x.
        // Sorting by the target's text keeps the output stable.
        compiled.incomingLinks().entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .forEach(entry -> out.append("  ").append(entry.getKey()).append(" <- ").append(entry.getValue()).append('\n'));
    }

    private static void appendExecutionOrder(StringBuilder out, CompiledCircuit compiled) {
        out.append("Combinational order:\n");
        // Printed without sorting, because the runtime evaluates combinational nodes in exactly
        // this list order.
        compiled.combinationalOrder().forEach(node -> out.append("  ").append(node.node().id()).append('\n'));
        out.append("Temporal order:\n");
        compiled.temporalOrder().forEach(node -> out.append("  ").append(node.node().id()).append('\n'));
    }

    private static void appendDependencies(StringBuilder out, DependencySummary summary) {
        out.append("Public output dependencies:\n");
        // Output names are sorted, and each input set goes through sorted(), since Set.copyOf
        // gives no stable order.
        summary.publicOutputToPublicInputs().entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> out.append("  ").append(entry.getKey()).append(" <- ").append(sorted(entry.getValue())).append('\n'));
    }

    private static void appendDiagnostics(StringBuilder out, CompiledCircuit compiled) {
        out.append("Diagnostics:\n");
        // An empty list prints an explicit none line and returns, so the section never appears
        // blank.
        if (compiled.diagnostics().isEmpty()) {
            out.append("  none\n");
            return;
        }
        // Each line reads like [ERROR] message, in the list's own order.
        compiled.diagnostics().forEach(diagnostic -> out.append("  [")
            .append(diagnostic.severity())
            .append("] ")
            .append(diagnostic.message())
            .append('\n'));
    }

    private static void appendSignals(StringBuilder out, Map<PortRef, SignalValue> signals) {
        out.append("Signals:\n");
        signals.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .forEach(entry -> out.append("  ")
                .append(entry.getKey())
                .append(" = ")
                .append(value(entry.getValue()))
                .append('\n'));
    }

    /**
     * The kind comes from the port's type, and the default goes through value(), so a null default
     * prints as null.
     */
    private static void appendPort(StringBuilder out, PortDef port) {
        out.append("  ")
            .append(port.name())
            .append(" : ")
            .append(port.type().kind())
            .append(" default=")
            .append(value(port.defaultValue()))
            .append('\n');
    }

    /**
     * Returns the elements in natural string order, rendered in List.toString form such as [a, b].
     */
    private static String sorted(Set<String> values) {
        return values.stream().sorted().toList().toString();
    }
}
