/*
 * Stores a Lua-scripted circuit node as two string options: an SNBT list of typed input and output
 * ports, and the body of the user's loop() function. onDefinePorts parses that SNBT on each call,
 * so writing new ports and then calling defineNode rebuilds the visible ports. config() builds the
 * full Lua source by putting a generated define() block, between marker comments, before the loop
 * body, compiles it and returns either the prepared program or a diagnostic. setConfig reverses
 * this by rebuilding the port SNBT from a schema and cutting the generated block off the source.
 * addPort and removePort edit the stored ports, taking the new port's name and type from two
 * scratch options.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitApiProfile;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitBudget;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitCompilationException;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDefinitionCompiler;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitPreparedProgram;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitProgram;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaError;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

@NodeAttribute(
        name = "luacuit",
        group = "circuit",
        graphTypes = {CircuitLdGraph.class}
)
public class LuacuitLdNode extends Node {
    // One static compiler serves every config call across all nodes.
    private static final LuacuitDefinitionCompiler COMPILER = new LuacuitDefinitionCompiler();

    private static final String KEY_INPUTS = "inputs";
    private static final String KEY_OUTPUTS = "outputs";
    private static final String KEY_NAME = "name";
    private static final String KEY_TYPE = "type";
    // composeSource writes these marker lines and loopSourceFromFullSource searches for the end
    // marker, so both methods depend on the exact text.
    private static final String GENERATED_DEFINE_BEGIN = "-- synaxis:ldgraph-luacuit:define-begin";
    private static final String GENERATED_DEFINE_END = "-- synaxis:ldgraph-luacuit:define-end";
    // The default body copies real input "in" to real output "out", which matches DEFAULT_PORTS.
    public static final String DEFAULT_LOOP_SOURCE = """
            function loop()
              output.real("out", input.real("in"))
            end
            """;
    private static final LuacuitPorts DEFAULT_PORTS = new LuacuitPorts(
            List.of(new LuacuitPortSpec("in", LuacuitSignalMode.REAL)),
            List.of(new LuacuitPortSpec("out", LuacuitSignalMode.REAL))
    );
    // Static fields initialize in textual order, so this must stay below DEFAULT_PORTS; if it were
    // null here, portsToSnbt would fall back to that same null field and fail.
    private static final String DEFAULT_PORTS_SNBT = portsToSnbt(DEFAULT_PORTS);

    public Component getDisplayName() {
        return CircuitLdGraphText.node("luacuit");
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        super.onDefineOptions(context);
        context.addOption("luacuit_ports", TypeHandles.STRING)
                .withDisplayName(CircuitLdGraphText.option("luacuit_ports"))
                .withDefaultValue(DEFAULT_PORTS_SNBT)
                .showInInspectorOnly()
                .build();
        context.addOption("luacuit_code", TypeHandles.STRING)
                .withDisplayName(CircuitLdGraphText.option("code"))
                .withDefaultValue(DEFAULT_LOOP_SOURCE)
                .showInInspectorOnly()
                .build();
        // luacuit_port and luacuit_signal_mode are a scratch name and type that addPort reads when
        // the user adds a port; they are not port definitions themselves.
        context.addOption("luacuit_port", TypeHandles.STRING)
                .withDisplayName(CircuitLdGraphText.option("port"))
                .withDefaultValue("")
                .build();
        context.addOption("luacuit_signal_mode", LuacuitSignalMode.class)
                .withDisplayName(CircuitLdGraphText.option("signal"))
                .withDefaultValue(LuacuitSignalMode.REAL)
                .build();
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Ports come from the stored SNBT on each call rather than from a cached field, which is
        // why setPorts followed by defineNode is enough to refresh them.
        LuacuitPorts ports = ports();
        for (LuacuitPortSpec port : ports.inputs()) {
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                    this,
                    port.name(),
                    CircuitLdGraphTypes.typeHandle(port.signalType()),
                    Component.literal(port.name())
            );
        }
        for (LuacuitPortSpec port : ports.outputs()) {
            context.addOutputPort(port.name(), CircuitLdGraphTypes.typeHandle(port.signalType()))
                    .withDisplayName(Component.literal(port.name()))
                    .build();
        }
    }

    // Schema and source are computed outside the try block, so only compilation errors are turned
    // into a diagnostic. On failure the config carries a null prepared program and a non-null
    // diagnostic, and on success it is the other way round.
    public static LuacuitComponentConfig config(NodeModel node) {
        ComponentSchema schema = schema(node);
        String source = source(node);
        try {
            LuacuitPreparedProgram prepared = COMPILER.compile(new LuacuitProgram(source), LuacuitBudget.DEFAULT);
            return new LuacuitComponentConfig(
                    source,
                    LuacuitBudget.DEFAULT,
                    prepared,
                    schema,
                    null,
                    LuacuitApiProfile.CIRCUIT_EMBEDDED
            );
        } catch (RuntimeException exception) {
            return new LuacuitComponentConfig(
                    source,
                    LuacuitBudget.DEFAULT,
                    null,
                    schema,
                    diagnostic(exception),
                    LuacuitApiProfile.CIRCUIT_EMBEDDED
            );
        }
    }

    // Only the ports and the loop body are kept. The budget and prepared program in the config are
    // dropped, and config() recompiles with LuacuitBudget.DEFAULT.
    public static void setConfig(NodeModel node, LuacuitComponentConfig config) {
        if (node == null || config == null) {
            return;
        }
        // fromSchema silently drops any port whose signal kind matches no LuacuitSignalMode.
        setPorts(node, fromSchema(config.schema()));
        CircuitLdGraphNodeOptions.setStringOption(node, "luacuit_code", loopSourceFromFullSource(config.source()));
    }

    public static ComponentSchema schema(NodeModel node) {
        LuacuitPorts ports = ports(node);
        return ComponentSchema.of(
                ports.inputs().stream().map(port -> port.toPort(PortDirection.INPUT)).toList(),
                ports.outputs().stream().map(port -> port.toPort(PortDirection.OUTPUT)).toList()
        );
    }

    // With the default ports the source is the begin marker, then function define() holding
    // defineInput.real("in") and defineOutput.real("out"), then end, then the end marker, a blank
    // line and the loop body.
    public static String source(NodeModel node) {
        return composeSource(ports(node), loopSource(node));
    }

    private LuacuitPorts ports() {
        // Before the node is attached to a NodeModel, the default ports are shown.
        return getNodeModel() instanceof NodeModel nodeModel ? ports(nodeModel) : DEFAULT_PORTS;
    }

    private static LuacuitPorts ports(NodeModel node) {
        String snbt = CircuitLdGraphNodeOptions.stringOption(node, "luacuit_ports", DEFAULT_PORTS_SNBT);
        // A parse error or an invalid stored port replaces the whole port set with the defaults,
        // not just the bad entry.
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            return portsFromTag(tag);
        } catch (CommandSyntaxException | IllegalArgumentException ignored) {
            return DEFAULT_PORTS;
        }
    }

    private static void setPorts(NodeModel node, LuacuitPorts ports) {
        CircuitLdGraphNodeOptions.setStringOption(node, "luacuit_ports", portsToSnbt(ports == null ? DEFAULT_PORTS : ports));
    }

    public static String loopSource(NodeModel node) {
        return CircuitLdGraphNodeOptions.stringOption(node, "luacuit_code", DEFAULT_LOOP_SOURCE);
    }

    // Adding a port whose name already exists replaces that port and moves it to the end of the
    // list. For example, adding input "in" as BOOLEAN to the default ports gives a single boolean
    // "in" input.
    public static void addPort(NodeModel nodeModel, boolean input) {
        try {
            LuacuitPortSpec spec = new LuacuitPortSpec(
                    CircuitLdGraphNodeOptions.stringOption(nodeModel, "luacuit_port", ""),
                    signalMode(nodeModel)
            );
            LuacuitPorts current = ports(nodeModel);
            LuacuitPorts next = input
                    ? new LuacuitPorts(upsert(current.inputs(), spec), current.outputs())
                    : new LuacuitPorts(current.inputs(), upsert(current.outputs(), spec));
            schema(next); // Validates the port set before storing it.
            setPorts(nodeModel, next);
            // defineNode runs onDefinePorts again, so the graph shows the new port list.
            nodeModel.defineNode();
        } catch (IllegalArgumentException ignored) {
            // An invalid port leaves the node unchanged.
        }
    }

    // Records compare their lists with equals, so removing a name that isn't present leaves next
    // equal to current and skips both the write and the redefine.
    public static void removePort(NodeModel nodeModel, String portId, boolean input) {
        LuacuitPorts current = ports(nodeModel);
        LuacuitPorts next = input
                ? new LuacuitPorts(remove(current.inputs(), portId), current.outputs())
                : new LuacuitPorts(current.inputs(), remove(current.outputs(), portId));
        if (!Objects.equals(current, next)) {
            setPorts(nodeModel, next);
            nodeModel.defineNode();
        }
    }

    public static LuacuitSignalMode signalMode(NodeModel nodeModel) {
        return CircuitLdGraphNodeOptions.enumOption(nodeModel, "luacuit_signal_mode", LuacuitSignalMode.class, LuacuitSignalMode.REAL);
    }

    // All entries with the same name are dropped before the new spec is appended, so names stay
    // unique as long as the input list had unique names. The result is immutable.
    private static List<LuacuitPortSpec> upsert(List<LuacuitPortSpec> specs, LuacuitPortSpec spec) {
        List<LuacuitPortSpec> next = new ArrayList<>();
        for (LuacuitPortSpec existing : specs == null ? List.<LuacuitPortSpec>of() : specs) {
            if (!existing.name().equals(spec.name())) {
                next.add(existing);
            }
        }
        next.add(spec);
        return List.copyOf(next);
    }

    private static List<LuacuitPortSpec> remove(List<LuacuitPortSpec> specs, String portId) {
        if (specs == null || specs.isEmpty()) {
            return List.of();
        }
        return specs.stream()
                .filter(spec -> !spec.name().equals(portId))
                .toList();
    }

    // addPort and portsFromTag ignore the return value and call this only for any exception
    // building the schema throws, so the port set is validated before it is used.
    private static ComponentSchema schema(LuacuitPorts ports) {
        LuacuitPorts safe = ports == null ? DEFAULT_PORTS : ports;
        return ComponentSchema.of(
                safe.inputs().stream().map(port -> port.toPort(PortDirection.INPUT)).toList(),
                safe.outputs().stream().map(port -> port.toPort(PortDirection.OUTPUT)).toList()
        );
    }

    private static LuacuitPorts fromSchema(ComponentSchema schema) {
        if (schema == null) {
            return DEFAULT_PORTS;
        }
        return new LuacuitPorts(
                schema.inputs().stream()
                        .map(LuacuitPortSpec::fromPort)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .toList(),
                schema.outputs().stream()
                        .map(LuacuitPortSpec::fromPort)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .toList()
        );
    }

    // Port names are escaped by luaString so that a quote or backslash in a name cannot break out
    // of the Lua string literal.
    private static String composeSource(LuacuitPorts ports, String loopSource) {
        StringBuilder builder = new StringBuilder();
        builder.append(GENERATED_DEFINE_BEGIN).append('\n');
        builder.append("function define()\n");
        for (LuacuitPortSpec port : (ports == null ? DEFAULT_PORTS : ports).inputs()) {
            builder.append("  defineInput.")
                    .append(port.luaFunction())
                    .append("(\"")
                    .append(luaString(port.name()))
                    .append("\")\n");
        }
        for (LuacuitPortSpec port : (ports == null ? DEFAULT_PORTS : ports).outputs()) {
            builder.append("  defineOutput.")
                    .append(port.luaFunction())
                    .append("(\"")
                    .append(luaString(port.name()))
                    .append("\")\n");
        }
        builder.append("end\n");
        builder.append(GENERATED_DEFINE_END).append("\n\n");
        // A blank loop body is replaced by DEFAULT_LOOP_SOURCE. Any other body is stripped and
        // followed by exactly one newline.
        builder.append(loopSource == null || loopSource.isBlank() ? DEFAULT_LOOP_SOURCE : loopSource.strip()).append('\n');
        return builder.toString();
    }

    // Three cases, tried in order: text after the end marker, stripped, with the default body if
    // nothing follows it; otherwise the text from the first "function loop" onward, after CRLF and
    // CR are turned into LF; otherwise the whole source, stripped. In the second case any code
    // before loop() is dropped.
    private static String loopSourceFromFullSource(String source) {
        if (source == null || source.isBlank()) {
            return DEFAULT_LOOP_SOURCE;
        }
        int marker = source.indexOf(GENERATED_DEFINE_END);
        if (marker >= 0) {
            String body = source.substring(marker + GENERATED_DEFINE_END.length()).strip();
            return body.isBlank() ? DEFAULT_LOOP_SOURCE : body;
        }
        String normalized = source.replace("\r\n", "\n").replace('\r', '\n');
        int loopIndex = normalized.indexOf("function loop");
        return loopIndex >= 0 ? normalized.substring(loopIndex).strip() : normalized.strip();
    }

    // An empty tag means the defaults. Any other tag is validated through schema(), and exceptions
    // from that propagate to the catch in ports(NodeModel).
    private static LuacuitPorts portsFromTag(CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            return DEFAULT_PORTS;
        }
        LuacuitPorts ports = new LuacuitPorts(
                specsFromTag(tag.getList(KEY_INPUTS, Tag.TAG_COMPOUND)),
                specsFromTag(tag.getList(KEY_OUTPUTS, Tag.TAG_COMPOUND))
        );
        schema(ports);
        return ports;
    }

    private static List<LuacuitPortSpec> specsFromTag(ListTag list) {
        List<LuacuitPortSpec> specs = new ArrayList<>();
        // Entries that are not compounds are skipped, not rejected.
        for (Tag entryTag : list) {
            if (entryTag instanceof CompoundTag entry) {
                specs.add(new LuacuitPortSpec(
                        entry.getString(KEY_NAME),
                        LuacuitSignalMode.fromEncoded(entry.getString(KEY_TYPE))
                ));
            }
        }
        return List.copyOf(specs);
    }

    private static String portsToSnbt(LuacuitPorts ports) {
        CompoundTag tag = new CompoundTag();
        tag.put(KEY_INPUTS, specsToTag((ports == null ? DEFAULT_PORTS : ports).inputs()));
        tag.put(KEY_OUTPUTS, specsToTag((ports == null ? DEFAULT_PORTS : ports).outputs()));
        return tag.toString();
    }

    private static ListTag specsToTag(List<LuacuitPortSpec> specs) {
        ListTag list = new ListTag();
        for (LuacuitPortSpec spec : specs == null ? List.<LuacuitPortSpec>of() : specs) {
            CompoundTag tag = new CompoundTag();
            tag.putString(KEY_NAME, spec.name());
            // The stored type is the lowercase enum name ("boolean"), not the Lua function suffix
            // ("bool"); fromEncoded reads it back.
            tag.putString(KEY_TYPE, spec.mode().encodedName());
            list.add(tag);
        }
        return list;
    }

    // A LuacuitCompilationException keeps its own diagnostic. Any other exception uses its
    // message, or its simple class name if the message is blank. Only a LuaError whose message
    // contains "syntax" in any case becomes SYNTAX_ERROR. For example, an IllegalStateException
    // with no message gives DEFINITION_ERROR "IllegalStateException".
    private static LuacuitDiagnostic diagnostic(RuntimeException exception) {
        if (exception instanceof LuacuitCompilationException compilationException) {
            return compilationException.diagnostic();
        }
        String message = exception == null ? "" : exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception == null ? "Luacuit compile error" : exception.getClass().getSimpleName();
        }
        LuacuitDiagnosticKind kind = exception instanceof LuaError
                && message.toLowerCase(Locale.ROOT).contains("syntax")
                ? LuacuitDiagnosticKind.SYNTAX_ERROR
                : LuacuitDiagnosticKind.DEFINITION_ERROR;
        return new LuacuitDiagnostic(kind, message);
    }

    // Escapes backslash, double quote, newline, CR and tab for a double-quoted Lua literal; for
    // example a"b becomes a\"b. Other characters pass through unchanged.
    private static String luaString(String value) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\' -> builder.append("\\\\");
                case '"' -> builder.append("\\\"");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    // Each mode pairs the circuit SignalType with the suffix composeSource appends to defineInput.
    // or defineOutput. in the generated Lua.
    public enum LuacuitSignalMode {
        REAL(SignalType.REAL, "real"),
        BOOLEAN(SignalType.BOOLEAN, "bool"),
        VEC3(SignalType.VEC3, "vec3"),
        QUATERNION(SignalType.QUATERNION, "quaternion");

        private final SignalType signalType;
        private final String luaFunction;

        LuacuitSignalMode(SignalType signalType, String luaFunction) {
            this.signalType = signalType;
            this.luaFunction = luaFunction;
        }

        public SignalType signalType() {
            return signalType;
        }

        private String luaFunction() {
            return luaFunction;
        }

        private String encodedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Unknown or unparseable stored names fall back to REAL instead of failing, so a bad type
         * never discards a port.
         */
        private static LuacuitSignalMode fromEncoded(String encoded) {
            String normalized = CircuitLdGraphNodeOptions.normalizedEnumName(encoded, REAL.name());
            try {
                return LuacuitSignalMode.valueOf(normalized);
            } catch (IllegalArgumentException ignored) {
                return REAL;
            }
        }

        /**
         * Matching is by SignalKind, and the first mode in declaration order wins. A null type is
         * treated as the REAL kind. The result is empty when no mode has that kind.
         */
        private static Optional<LuacuitSignalMode> fromSignalType(SignalType signalType) {
            SignalKind kind = signalType == null ? SignalKind.REAL : signalType.kind();
            for (LuacuitSignalMode mode : values()) {
                if (mode.signalType.kind() == kind) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }
    }

    private record LuacuitPorts(
            List<LuacuitPortSpec> inputs,
            List<LuacuitPortSpec> outputs
    ) {
        /**
         * Null lists become empty and both lists are copied to immutable form, which keeps the
         * equals check in removePort reliable.
         */
        private LuacuitPorts {
            inputs = List.copyOf(inputs == null ? List.<LuacuitPortSpec>of() : inputs);
            outputs = List.copyOf(outputs == null ? List.<LuacuitPortSpec>of() : outputs);
        }
    }

    private record LuacuitPortSpec(
            String name,
            LuacuitSignalMode mode
    ) {
        /**
         * The name goes through CimulinkNames.requireName, and addPort relies on any
         * IllegalArgumentException raised while building a spec to reject the port. A null mode
         * defaults to REAL.
         */
        private LuacuitPortSpec {
            name = CimulinkNames.requireName(name, "Luacuit port");
            mode = mode == null ? LuacuitSignalMode.REAL : mode;
        }

        private SignalType signalType() {
            return mode.signalType();
        }

        private String luaFunction() {
            return mode.luaFunction();
        }

        private PortDef toPort(PortDirection direction) {
            return direction == PortDirection.OUTPUT
                    ? PortDef.output(name, signalType())
                    : PortDef.input(name, signalType());
        }

        /**
         * A null port, or a type with no matching mode, yields empty and is filtered out by
         * fromSchema.
         */
        private static Optional<LuacuitPortSpec> fromPort(PortDef port) {
            if (port == null) {
                return Optional.empty();
            }
            return LuacuitSignalMode.fromSignalType(port.type())
                    .map(mode -> new LuacuitPortSpec(port.name(), mode));
        }
    }
}
