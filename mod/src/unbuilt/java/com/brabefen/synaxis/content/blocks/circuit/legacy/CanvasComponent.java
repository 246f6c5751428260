/*
 * Models one node on the circuit graph canvas. A node is one of four kinds: a public input, a
 * public output, a real constant, or a generic component looked up in the world runtime component
 * registry. Factory methods build each kind. For generic components, the registered type's schema
 * for the current config supplies the ports, and updateConfig rebuilds them when the config
 * changes. The canvas reads the node through the node-view methods, which turn kind, config and
 * signal types into a subtitle and a short body text. Fields are package-visible and changed in
 * place, and copyAs clones a node under a new id and cell.
 */
package com.brabefen.synaxis.content.blocks.circuit.legacy;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BooleanReduceMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComparisonMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComposeVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.DFlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.GenericSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SplitVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSignalMode;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.synaxis.foundation.cimulink.view.graphcanvas.GraphCanvasNodeView;
import com.brabefen.synaxis.foundation.ui.SynaxisUiText;

import java.util.ArrayList;
import java.util.List;

/**
 * Canvas node whose id, config, port lists, grid cell and constant value can all change after
 * construction; only kind, type and label are fixed.
 */
final class CanvasComponent implements GraphCanvasNodeView<EndpointRef> {
    /**
     * Used as the node id, as the title, and as the node part of every EndpointRef built by refs,
     * so renaming it changes all three.
     */
    String id;
    /**
     * Selects how subtitle, summary, config() and the port-type and config updates behave.
     */
    final ComponentKind kind;
    /**
     * Null for public inputs and outputs, which have no registry type.
     */
    final ComponentTypeId type;
    final net.minecraft.network.chat.Component label;
    /**
     * Null for public ports; config() substitutes an empty config so callers never see null.
     */
    ComponentConfig config;
    List<CanvasPort> inputs;
    List<CanvasPort> outputs;
    /**
     * Always stored normalized, so an empty string means the automatic summary is shown.
     */
    String summaryOverride;
    /**
     * Grid cell of the node's top-left corner; spans below are clamped to at least 1.
     */
    int col;
    int row;
    int colSpan;
    int rowSpan;
    /**
     * Only meaningful for REAL_CONSTANT, where config() rebuilds the config from this value.
     */
    double realValue;

    private CanvasComponent(
            String id,
            ComponentKind kind,
            ComponentTypeId type,
            net.minecraft.network.chat.Component label,
            ComponentConfig config,
            List<CanvasPort> inputs,
            List<CanvasPort> outputs,
            String summaryOverride,
            int col,
            int row,
            int colSpan,
            int rowSpan,
            double realValue
    ) {
        this.id = id;
        this.kind = kind;
        this.type = type;
        // A null or blank label falls back to the kind's own label, so subtitles are never empty.
        this.label = label == null || label.getString().isBlank() ? kind.label() : label;
        this.config = config;
        // Copies the lists so later changes to the caller's lists do not reach this node;
        // List.copyOf also throws on a null list or null element.
        this.inputs = List.copyOf(inputs);
        this.outputs = List.copyOf(outputs);
        this.summaryOverride = normalizeSummary(summaryOverride);
        this.col = col;
        this.row = row;
        // A zero or negative span becomes 1, so every node occupies at least one cell.
        this.colSpan = Math.max(1, colSpan);
        this.rowSpan = Math.max(1, rowSpan);
        this.realValue = realValue;
    }

    /**
     * A null palette entry is replaced by the fallback entry; realValue is only used when the
     * entry's kind is REAL_CONSTANT.
     */
    static CanvasComponent create(String id, PaletteEntry entry, int col, int row, double realValue) {
        PaletteEntry safeEntry = entry == null ? PaletteEntry.fallback() : entry;
        return switch (safeEntry.kind()) {
            case PUBLIC_INPUT -> publicInput(id, new GraphLayout.Position(col, row));
            case PUBLIC_OUTPUT -> publicOutput(id, new GraphLayout.Position(col, row));
            case REAL_CONSTANT -> realConstant(id, col, row, realValue);
            case COMPONENT -> component(id, safeEntry.type(), safeEntry.defaultConfig(), safeEntry.label(), col, row);
        };
    }

    /**
     * Public input defaulting to the REAL signal type.
     */
    static CanvasComponent publicInput(String id, GraphLayout.Position position) {
        return publicInput(id, SignalType.REAL, position);
    }

    /**
     * A public input has no inputs and one output named "out", whose type is the node's public
     * type; the position is cast to int grid coordinates.
     */
    static CanvasComponent publicInput(String id, SignalType type, GraphLayout.Position position) {
        SignalType safeType = safeSignalType(type);
        return new CanvasComponent(
                id,
                ComponentKind.PUBLIC_INPUT,
                null,
                ComponentKind.PUBLIC_INPUT.label(),
                null,
                List.of(),
                List.of(new CanvasPort("out", safeType)),
                "",
                (int) position.x(),
                (int) position.y(),
                1,
                1,
                0.0
        );
    }

    /**
     * Public output defaulting to the REAL signal type.
     */
    static CanvasComponent publicOutput(String id, GraphLayout.Position position) {
        return publicOutput(id, SignalType.REAL, position);
    }

    /**
     * Mirror of publicInput: one input named "in" and no outputs.
     */
    static CanvasComponent publicOutput(String id, SignalType type, GraphLayout.Position position) {
        SignalType safeType = safeSignalType(type);
        return new CanvasComponent(
                id,
                ComponentKind.PUBLIC_OUTPUT,
                null,
                ComponentKind.PUBLIC_OUTPUT.label(),
                null,
                List.of(new CanvasPort("in", safeType)),
                List.of(),
                "",
                (int) position.x(),
                (int) position.y(),
                1,
                1,
                0.0
        );
    }

    /**
     * The value is stored both in the RealConstantConfig and in realValue; later reads go through
     * realValue.
     */
    static CanvasComponent realConstant(String id, int col, int row, double value) {
        return new CanvasComponent(
                id,
                ComponentKind.REAL_CONSTANT,
                RealConstantComponent.ID,
                SynaxisUiText.text("circuit.component.real_constant"),
                new RealConstantConfig(value),
                List.of(),
                List.of(new CanvasPort("out", SignalType.REAL)),
                "",
                col,
                row,
                1,
                1,
                value
        );
    }

    /**
     * A null config becomes the empty config before the schema is asked for ports; a type missing
     * from the registry yields a node with no ports.
     */
    static CanvasComponent component(String id, ComponentTypeId type, ComponentConfig config, net.minecraft.network.chat.Component label, int col, int row) {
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
                "",
                col,
                row,
                1,
                1,
                0.0
        );
    }

    /**
     * Builds a canvas node from a circuit definition node. Real constants are routed through
     * realConstant so their value lands in realValue; a config of another class gives 0.0. Other
     * nodes take their label from the palette.
     */
    static CanvasComponent fromNode(NodeDef node, int col, int row) {
        if (node.type().equals(RealConstantComponent.ID)) {
            double value = node.config() instanceof RealConstantConfig config ? config.value() : 0.0;
            return realConstant(node.id().value(), col, row, value);
        }
        return component(node.id().value(), node.type(), node.config(), PaletteEntry.labelFor(node.type()), col, row);
    }

    /**
     * Keeps kind, label, ports, override, spans and value, and shares the same config object
     * rather than copying it.
     */
    CanvasComponent copyAs(String nextId, int nextCol, int nextRow) {
        return new CanvasComponent(
                nextId,
                kind,
                type,
                label,
                config,
                inputs,
                outputs,
                summaryOverride,
                nextCol,
                nextRow,
                colSpan,
                rowSpan,
                realValue
        );
    }

    /**
     * The title is the node id; the label is shown in the subtitle instead.
     */
    net.minecraft.network.chat.Component title() {
        return net.minecraft.network.chat.Component.literal(id);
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
        // Public ports show label and type, for example "· Real". Constants show three decimals,
        // so 2.5 gives "2.500".
        return switch (kind) {
            case PUBLIC_INPUT -> label.getString() + " · " + signalTypeLabel(publicInputType());
            case PUBLIC_OUTPUT -> label.getString() + " · " + signalTypeLabel(publicOutputType());
            case REAL_CONSTANT -> String.format(java.util.Locale.ROOT, "%.3f", realValue);
            case COMPONENT -> label.getString();
        };
    }

    @Override
    public String nodeBodySummary() {
        // A non-blank user override wins over the generated summary.
        return summaryOverride.isBlank() ? autoSummary() : summaryOverride;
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
        // Builds a new list on each call.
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
        // For constants, realValue is authoritative: the stored config is ignored and rebuilt, so
        // the two cannot disagree.
        if (kind == ComponentKind.REAL_CONSTANT) {
            return new RealConstantConfig(realValue);
        }
        return config == null ? EmptyComponentConfig.INSTANCE : config;
    }

    String summaryOverride() {
        return summaryOverride;
    }

    /**
     * Normalizing a blank or null string clears the override and brings back the automatic
     * summary.
     */
    void updateSummaryOverride(String summary) {
        summaryOverride = normalizeSummary(summary);
    }

    SignalType publicInputType() {
        // A public input's type is its single output port's type, or REAL when it has no port.
        return outputs.isEmpty() ? SignalType.REAL : safeSignalType(outputs.getFirst().type());
    }

    SignalType publicOutputType() {
        return inputs.isEmpty() ? SignalType.REAL : safeSignalType(inputs.getFirst().type());
    }

    /**
     * Only public ports react; any other kind ignores the call. The port keeps the name "out" or
     * "in", so existing endpoint refs still match by name.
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
        // Public ports and a null component type leave the node unchanged.
        if (kind == ComponentKind.PUBLIC_INPUT || kind == ComponentKind.PUBLIC_OUTPUT || componentType == null) {
            return;
        }
        // A null next config falls back to the type's default config.
        config = nextConfig == null ? componentType.defaultConfig() : nextConfig;
        // Keeps realValue in step with the new constant config, since config() reads realValue for
        // constants.
        if (kind == ComponentKind.REAL_CONSTANT && config instanceof RealConstantConfig realConstant) {
            realValue = realConstant.value();
        }
        // Ports are rebuilt from the new schema, so a link naming a port the new config dropped
        // will no longer pass hasEndpoint.
        ComponentSchema schema = componentType.schema(config);
        inputs = ports(schema.inputs());
        outputs = ports(schema.outputs());
    }

    /**
     * Checks only the port name on the side chosen by ref.output(), and does not compare ref's
     * node id with this node's id.
     */
    boolean hasEndpoint(EndpointRef ref) {
        List<CanvasPort> ports = ref.output() ? outputs : inputs;
        return ports.stream().anyMatch(port -> port.name().equals(ref.port()));
    }

    /**
     * Lists inputs first with the output flag false, then outputs with it true, each tagged with
     * the current id.
     */
    List<EndpointRef> refs() {
        List<EndpointRef> refs = new ArrayList<>();
        inputs.forEach(port -> refs.add(new EndpointRef(id, port.name(), false)));
        outputs.forEach(port -> refs.add(new EndpointRef(id, port.name(), true)));
        return refs;
    }

    /**
     * Fallback body text when no override is set. Constants use compactNumber rather than the
     * subtitle's fixed three decimals.
     */
    private String autoSummary() {
        return switch (kind) {
            case PUBLIC_INPUT -> "In " + signalTypeLabel(publicInputType());
            case PUBLIC_OUTPUT -> "Out " + signalTypeLabel(publicOutputType());
            case REAL_CONSTANT -> compactNumber(realValue);
            case COMPONENT -> componentSummary();
        };
    }

    /**
     * Reads through config(), so a null config matches no case and falls to typeSummary. Cases are
     * tried in order and the first matching config class wins.
     */
    private String componentSummary() {
        ComponentConfig safeConfig = config();
        return switch (safeConfig) {
            case CircuitComponentConfig ignored -> "Circuit";
            case ConstantConfig constant -> constantSummary(constant);
            case BoolConstantConfig bool -> bool.value() ? "True" : "False";
            case WeightedSumConfig weighted -> {
                // Any weight more than 1e-9 away from 1 marks the sum as weighted. For example,
                // [1, 1] gives "Add" and [1, 0.5] gives "Weighted"; an empty weight list matches
                // nothing and gives "Add".
                boolean weightedInputs = weighted.weights().stream()
                        .anyMatch(weight -> Math.abs(weight.doubleValue() - 1.0) > 1.0e-9);
                if (weightedInputs) {
                    yield weighted.signalMode() == WeightedSignalMode.VEC3 ? "Vec3 Weight" : "Weighted";
                }
                yield weighted.signalMode() == WeightedSignalMode.VEC3 ? "Vec3 Add" : "Add";
            }
            case FunctionDispatchConfig function -> functionSummary(function.kind());
            case RealComparatorConfig comparator -> comparatorSummary(comparator.mode());
            case FlexibleBooleanConfig flexible -> flexible.reduceMode() == BooleanReduceMode.OR ? "OR" : "AND";
            case ShifterConfig shifter -> "Delay " + shifter.delay();
            case Mux2Config ignored -> "Mux";
            case DFlipFlopConfig ignored -> "DFF";
            case FlipFlopConfig flipFlop -> switch (flipFlop.mode()) {
                case D -> "DFF";
                case T -> "Toggle";
            };
            case VectorAdapterConfig adapter -> vectorAdapterSummary(adapter.mode());
            default -> typeSummary();
        };
    }

    private static String constantSummary(ConstantConfig constant) {
        return switch (constant.signalMode()) {
            case REAL -> compactNumber(constant.realValue());
            case BOOLEAN -> constant.boolValue() ? "True" : "False";
            case VEC3 -> "Vec3";
            case QUATERNION -> "Quat";
        };
    }

    /**
     * Shorthand for a few known type ids; any other type, or no type, shows the label.
     */
    private String typeSummary() {
        if (type == null) {
            return label.getString();
        }
        if (type.equals(ComposeVec3Component.ID)) {
            return "Compose";
        }
        if (type.equals(SplitVec3Component.ID)) {
            return "Split";
        }
        if (type.equals(ConstantComponent.ID)) {
            return "Const";
        }
        if (type.equals(BoolConstantComponent.ID)) {
            return "Bool";
        }
        return label.getString();
    }

    private static String functionSummary(FunctionKind kind) {
        // A null kind is shown as "Mul". Kinds without a case below use their display name.
        FunctionKind safeKind = kind == null ? FunctionKind.PRODUCT : kind;
        return switch (safeKind) {
            case MIN -> "Min";
            case MAX -> "Max";
            case PRODUCT -> "Mul";
            case DIV -> "Div";
            case POWER -> "Pow";
            case LOGARITHM -> "Log";
            case ABS -> "Abs";
            case ANGLE_FIX -> "Wrap";
            case RAD -> "Rad";
            case DEG -> "Deg";
            case SIN -> "Sin";
            case COS -> "Cos";
            case TAN -> "Tan";
            case ASIN -> "Asin";
            case ACOS -> "Acos";
            case ATAN2 -> "Atan2";
            case DOT -> "Dot";
            case CROSS -> "Cross";
            case Q_TRANSFORM -> "Q x V";
            case V_MAG -> "Length";
            case V_NORM -> "Norm";
            case V_LOOK_ALONG -> "Look";
            case Q_SLERP -> "Slerp";
            case Q_MUL -> "Q Mul";
            case V_SCALE -> "Scale";
            case V_DISTANCE -> "Dist";
            case V_PROJECT -> "Project";
            case V_REJECT -> "Reject";
            case V_CLAMP_LENGTH -> "Clamp";
            case V_ANGLE -> "Angle";
            case V_SIGNED_ANGLE -> "Signed";
            case V_LERP -> "Lerp";
            case Q_CONJUGATE -> "Q Conj";
            case Q_INVERSE -> "Q Inv";
            case Q_NORMALIZE -> "Q Norm";
            case Q_ERROR -> "Q Err";
            case Q_FROM_AXIS_ANGLE -> "Axis";
            case Q_FROM_EULER -> "Euler";
            case Q_TO_EULER -> "Q->Euler";
            case Q_INVERSE_TRANSFORM -> "Q Inv V";
            default -> safeKind.displayName();
        };
    }

    private static String comparatorSummary(ComparisonMode mode) {
        // A null mode is shown as ">".
        ComparisonMode safeMode = mode == null ? ComparisonMode.GREATER_THAN : mode;
        return switch (safeMode) {
            case GREATER_THAN -> ">";
            case LESS_THAN -> "<";
            case EQUAL -> "==";
            case GREATER_OR_EQUAL -> ">=";
            case LESS_OR_EQUAL -> "<=";
            case NOT_EQUAL -> "!=";
        };
    }

    private static String vectorAdapterSummary(VectorAdapterMode mode) {
        // A null mode is shown as "Compose".
        VectorAdapterMode safeMode = mode == null ? VectorAdapterMode.COMPOSE_VEC3 : mode;
        return switch (safeMode) {
            case COMPOSE_VEC3 -> "Compose";
            case SPLIT_VEC3 -> "Split";
            case COMPOSE_QUATERNION -> "Q Compose";
            case SPLIT_QUATERNION -> "Q Split";
        };
    }

    /**
     * Trims, collapses each whitespace run to one space, and cuts to 48 characters; for example, "
     * a \n  b " becomes "a b".
     */
    static String normalizeSummary(String summary) {
        if (summary == null || summary.isBlank()) {
            return "";
        }
        String normalized = summary.trim().replaceAll("\\s+", " ");
        return normalized.length() <= 48 ? normalized : normalized.substring(0, 48);
    }

    /**
     * Short text for a number. Non-finite values show "0". A value within 1e-9 of an integer and
     * below a million shows as that integer, so 3.0000000001 gives "3". Otherwise it keeps three
     * decimals with trailing zeros and any bare point stripped, so 2.5 gives "2.5" and 0.0004
     * gives "0". Results longer than 8 characters switch to scientific form, so 1234567.5 gives
     * "1.23e+06".
     */
    private static String compactNumber(double value) {
        if (!Double.isFinite(value)) {
            return "0";
        }
        if (Math.abs(value - Math.rint(value)) < 1.0e-9 && Math.abs(value) < 1_000_000.0) {
            return Long.toString(Math.round(value));
        }
        String formatted = String.format(java.util.Locale.ROOT, "%.3f", value);
        while (formatted.contains(".") && formatted.endsWith("0")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        if (formatted.endsWith(".")) {
            formatted = formatted.substring(0, formatted.length() - 1);
        }
        return formatted.length() <= 8 ? formatted : String.format(java.util.Locale.ROOT, "%.2e", value);
    }

    private static ComponentSchema schema(ComponentTypeId type, ComponentConfig config) {
        // A type missing from the registry gets an empty schema, hence no ports, instead of
        // failing.
        return CimulinkWorldRuntimes.componentRegistry().get(type)
                .map(componentType -> componentType.schema(config))
                .orElseGet(() -> ComponentSchema.of(List.of(), List.of()));
    }

    private static List<CanvasPort> ports(List<PortDef> ports) {
        // Keeps the schema's port order and names, which endpoint refs match against.
        return ports.stream().map(port -> new CanvasPort(port.name(), port.type())).toList();
    }

    private static SignalType safeSignalType(SignalType type) {
        // Treats a null type as REAL, so the callers' switches on kind() always have a value.
        return type == null ? SignalType.REAL : type;
    }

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
