/*
 * Models one node on the circuit editor canvas: a public input, a public output, a real-valued
 * constant, or a component from the registry. The static factories and fromNode build every
 * instance, and each derives its ports from the kind or from the component schema for the current
 * config. The graph canvas reads grid position, spans, ports and titles through the
 * GraphCanvasNodeView methods. The editor changes the node in place through updatePublicPortType
 * and updateConfig, and both swap whole port lists instead of editing them, so the lists stay
 * immutable.
 */
package com.brabefen.synaxis.content.blocks.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasNodeView;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;

final class CanvasComponent implements GraphCanvasNodeView<EndpointRef> {
    /**
     * Not final, so the node can be renamed; the id is also the title and the owner id stamped
     * into every EndpointRef from refs().
     */
    String id;
    final ComponentKind kind;
    /**
     * Null for public inputs and outputs, which have no registry type.
     */
    final ComponentTypeId type;
    final Component label;
    /**
     * May be null for public ports; read it through config(), which never returns null.
     */
    ComponentConfig config;
    /**
     * Always an immutable list; changes replace the whole list so views that already hold the old
     * one see no half-built state.
     */
    List<CanvasPort> inputs;
    List<CanvasPort> outputs;
    int col;
    int row;
    int colSpan;
    int rowSpan;
    /**
     * Only meaningful for REAL_CONSTANT nodes, where it is the value config() rebuilds from and
     * the number the subtitle shows.
     */
    double realValue;

    private CanvasComponent(
            String id,
            ComponentKind kind,
            ComponentTypeId type,
            Component label,
            ComponentConfig config,
            List<CanvasPort> inputs,
            List<CanvasPort> outputs,
            int col,
            int row,
            int colSpan,
            int rowSpan,
            double realValue
    ) {
        this.id = id;
        this.kind = kind;
        this.type = type;
        // A null or blank label falls back to the kind's label, so the subtitle never starts
        // empty.
        this.label = label == null || label.getString().isBlank() ? kind.label() : label;
        this.config = config;
        // List.copyOf throws on a null list or null element, so every factory must pass real port
        // lists.
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
        this.col = col;
        this.row = row;
        // Spans are clamped to at least one cell, e.g. a span of 0 or -3 becomes 1.
        this.colSpan = Math.max(1, colSpan);
        this.rowSpan = Math.max(1, rowSpan);
        this.realValue = realValue;
    }

    static CanvasComponent create(String id, PaletteEntry entry, int col, int row, double realValue) {
        // A null palette entry is replaced by the palette fallback, so the switch always has a
        // kind to dispatch on.
        PaletteEntry safeEntry = entry == null ? PaletteEntry.fallback() : entry;
        return switch (safeEntry.kind()) {
            case PUBLIC_INPUT -> publicInput(id, new GraphLayout.Position(col, row));
            case PUBLIC_OUTPUT -> publicOutput(id, new GraphLayout.Position(col, row));
            // realValue from the caller is used only on this branch; the other kinds ignore it.
            case REAL_CONSTANT -> realConstant(id, col, row, realValue);
            case COMPONENT -> component(id, safeEntry.type(), safeEntry.defaultConfig(), safeEntry.label(), col, row);
        };
    }

    static CanvasComponent publicInput(String id, GraphLayout.Position position) {
        return publicInput(id, SignalType.REAL, position);
    }

    static CanvasComponent publicInput(String id, SignalType type, GraphLayout.Position position) {
        // A null type becomes REAL, and the node gets a single port named "out" that feeds the
        // signal into the circuit.
        SignalType safeType = safeSignalType(type);
        // The position is cast to int, which drops any fractional part, e.g. 2.7 becomes column 2.
        return new CanvasComponent(
                id,
                ComponentKind.PUBLIC_INPUT,
                null,
                ComponentKind.PUBLIC_INPUT.label(),
                null,
                List.of(),
                List.of(new CanvasPort("out", safeType)),
                (int)position.x(),
                (int)position.y(),
                1,
                1,
                0.0
        );
    }

    static CanvasComponent publicOutput(String id, GraphLayout.Position position) {
        return publicOutput(id, SignalType.REAL, position);
    }

    static CanvasComponent publicOutput(String id, SignalType type, GraphLayout.Position position) {
        // Mirror of publicInput: one port named "in", with a null type defaulting to REAL.
        SignalType safeType = safeSignalType(type);
        return new CanvasComponent(
                id,
                ComponentKind.PUBLIC_OUTPUT,
                null,
                ComponentKind.PUBLIC_OUTPUT.label(),
                null,
                List.of(new CanvasPort("in", safeType)),
                List.of(),
                (int)position.x(),
                (int)position.y(),
                1,
                1,
                0.0
        );
    }

    static CanvasComponent realConstant(String id, int col, int row, double value) {
        // The value is stored twice, in the RealConstantConfig and in realValue, and updateConfig
        // keeps the two in step.
        return new CanvasComponent(
                id,
                ComponentKind.REAL_CONSTANT,
                RealConstantComponent.ID,
                SynaxisUiText.text("circuit.component.real_constant"),
                new RealConstantConfig(value),
                List.of(),
                List.of(new CanvasPort("out", SignalType.REAL)),
                col,
                row,
                1,
                1,
                value
        );
    }

    static CanvasComponent component(String id, ComponentTypeId type, ComponentConfig config, Component label, int col, int row) {
        // A null config becomes the empty config before the schema is asked for ports.
        ComponentConfig safeConfig = config == null ? EmptyComponentConfig.INSTANCE : config;
        ComponentSchema schema = schema(type, safeConfig);
        return new CanvasComponent(
                id,
                ComponentKind.COMPONENT,
                type,
                label,
                safeConfig,
                ports(schema.inputs()),
                ports(schema.outputs()),
                col,
                row,
                1,
                1,
                0.0
        );
    }

    static CanvasComponent fromNode(NodeDef node, int col, int row) {
        // Constants are rebuilt through realConstant so realValue matches the stored config; a
        // config of any other class yields 0.0.
        if (node.type().equals(RealConstantComponent.ID)) {
            double value = node.config() instanceof RealConstantConfig config ? config.value() : 0.0;
            return realConstant(node.id().value(), col, row, value);
        }
        // The label comes from the palette lookup for the type, and a blank result falls back to
        // the kind label in the constructor.
        return component(node.id().value(), node.type(), node.config(), PaletteEntry.labelFor(node.type()), col, row);
    }

    /**
     * The title shows the node id, not the label; the label goes into the subtitle.
     */
    Component title() {
        return Component.literal(id);
    }

    @Override
    public String nodeId() {
        return id;
    }

    @Override
    public net.minecraft.network.chat.Component nodeTitle() {
        return title();
    }

    @Override
    public String nodeSubtitle() {
        return switch (kind) {
            // For example, a public input carrying VEC3 shows "<label> · Vec3".
            case PUBLIC_INPUT -> label.getString() + " · " + signalTypeLabel(publicInputType());
            case PUBLIC_OUTPUT -> label.getString() + " · " + signalTypeLabel(publicOutputType());
            // Locale.ROOT keeps a dot as the decimal mark, e.g. 1.5 renders as "1.500".
            case REAL_CONSTANT -> String.format(Locale.ROOT, "%.3f", realValue);
            case COMPONENT -> label.getString();
        };
    }

    @Override
    public List<CanvasPort> inputPorts() {
        return inputs;
    }

    @Override
    public List<CanvasPort> outputPorts() {
        return outputs;
    }

    @Override
    public List<EndpointRef> portRefs() {
        // Builds a fresh list on every call, so callers may keep or change it freely.
        return refs();
    }

    @Override
    public int col() {
        return col;
    }

    @Override
    public int row() {
        return row;
    }

    @Override
    public int colSpan() {
        return colSpan;
    }

    @Override
    public int rowSpan() {
        return rowSpan;
    }

    ComponentConfig config() {
        // For constants the config is rebuilt from realValue each time, so realValue is the copy
        // that counts.
        if (kind == ComponentKind.REAL_CONSTANT) {
            return new RealConstantConfig(realValue);
        }
        return config == null ? EmptyComponentConfig.INSTANCE : config;
    }

    SignalType publicInputType() {
        // A public input's type lives on its single output port; a node without one reports REAL.
        return outputs.isEmpty() ? SignalType.REAL : safeSignalType(outputs.getFirst().type());
    }

    SignalType publicOutputType() {
        return inputs.isEmpty() ? SignalType.REAL : safeSignalType(inputs.getFirst().type());
    }

    /**
     * Only public ports change type; other kinds ignore the call. The port keeps its fixed name,
     * so links matched by name stay valid.
     */
    void updatePublicPortType(SignalType type) {
        SignalType safeType = safeSignalType(type);
        if (kind == ComponentKind.PUBLIC_INPUT) {
            outputs = List.of(new CanvasPort("out", safeType));
        } else if (kind == ComponentKind.PUBLIC_OUTPUT) {
            inputs = List.of(new CanvasPort("in", safeType));
        }
    }

    void updateConfig(ComponentType componentType, ComponentConfig nextConfig) {
        // Public ports carry no config, and a null componentType gives no default or schema to
        // use, so both cases leave the node unchanged.
        if (kind == ComponentKind.PUBLIC_INPUT || kind == ComponentKind.PUBLIC_OUTPUT || componentType == null) {
            return;
        }
        // A null next config resets to the type's default config.
        config = nextConfig == null ? componentType.defaultConfig() : nextConfig;
        // Keeps realValue in step with a new constant config so config() and the subtitle stay in
        // agreement.
        if (kind == ComponentKind.REAL_CONSTANT && config instanceof RealConstantConfig realConstant) {
            realValue = realConstant.value();
        }
        // Ports are re-derived from the new config, so the set of ports can grow or shrink; check
        // existing links with hasEndpoint afterwards.
        ComponentSchema schema = componentType.schema(config);
        inputs = ports(schema.inputs());
        outputs = ports(schema.outputs());
    }

    boolean hasEndpoint(EndpointRef ref) {
        // The ref's output flag picks the side and only the port name is compared; the ref's node
        // id is not checked here.
        List<CanvasPort> ports = ref.output() ? outputs : inputs;
        return ports.stream().anyMatch(port -> port.name().equals(ref.port()));
    }

    List<EndpointRef> refs() {
        List<EndpointRef> refs = new ArrayList<>();
        // Inputs come first, then outputs, each in schema order.
        inputs.forEach(port -> refs.add(new EndpointRef(id, port.name(), false)));
        outputs.forEach(port -> refs.add(new EndpointRef(id, port.name(), true)));
        return refs;
    }

    private static ComponentSchema schema(ComponentTypeId type, ComponentConfig config) {
        // A type missing from the world component registry yields an empty schema, so the node
        // shows no ports.
        return CimulinkWorldRuntimes.componentRegistry().get(type)
                .map(componentType -> componentType.schema(config))
                .orElseGet(() -> ComponentSchema.of(List.of(), List.of()));
    }

    private static List<CanvasPort> ports(List<PortDef> ports) {
        return ports.stream().map(port -> new CanvasPort(port.name(), port.type())).toList();
    }

    private static SignalType safeSignalType(SignalType type) {
        return type == null ? SignalType.REAL : type;
    }

    /**
     * Short type names for subtitles; the switch covers every signal kind, so any new kind must be
     * added here.
     */
    private static String signalTypeLabel(SignalType type) {
        SignalType safeType = safeSignalType(type);
        return switch (safeType.kind()) {
            case REAL -> "Real";
            case BOOLEAN -> "Bool";
            case VEC3 -> "Vec3";
            case QUATERNION -> "Quat";
            case POSE -> "Pose";
            case TWIST -> "Twist";
            case BUNDLE -> "Bundle";
        };
    }
}
