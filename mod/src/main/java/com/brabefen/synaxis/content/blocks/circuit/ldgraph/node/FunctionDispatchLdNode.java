/*
 * Builds circuit-graph editor nodes whose options and ports are all driven by a single
 * FunctionKind held per instance. Each nested final subclass pins one kind and carries the
 * NodeAttribute that lists it under circuit/function, while create maps a kind back to a new
 * instance of its subclass. When options are defined, only kinds that report a variable input
 * count get an input_count option. When ports are defined, inputCount reads that option back,
 * falling back to the kind's minimum, and the kind's schema for that count supplies every input
 * and output port.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IOptionDefinitionContext;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphNodeOptions;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import net.minecraft.network.chat.Component;

/**
 * The base constructor is protected, so instances come either from a subclass's no-argument
 * constructor or from create, and both routes end with a non-null kind.
 */
public abstract class FunctionDispatchLdNode extends Node {
    /**
     * Fixed for the node's lifetime; onDefineOptions, onDefinePorts, inputCount and getDisplayName
     * all read it, so it decides everything the node shows.
     */
    private final FunctionKind kind;

    protected FunctionDispatchLdNode(FunctionKind kind) {
        // A null kind becomes PRODUCT here, the same fallback create uses, so the field is never
        // null and later calls such as kind.schema need no null check.
        this.kind = kind == null ? FunctionKind.PRODUCT : kind;
    }

    /**
     * Final, so a subclass cannot report a kind other than the one its ports and options were
     * built from.
     */
    public final FunctionKind kind() {
        return kind;
    }

    /**
     * Resolves null to PRODUCT, then picks the subclass for the kind. This is a switch expression
     * over an enum with no default branch, so it compiles only if it names every FunctionKind
     * constant; adding a constant means adding a case here and a matching nested subclass. For
     * example, create(FunctionKind.DIV) returns a new Divide, and create(null) returns a new
     * Product.
     */
    public static FunctionDispatchLdNode create(FunctionKind kind) {
        FunctionKind resolved = kind == null ? FunctionKind.PRODUCT : kind;
        return switch (resolved) {
            // Each case only constructs the node, and the subclass constructor then sets the kind,
            // so every case must name the subclass whose constructor passes that same constant.
            case MIN -> new Min();
            case MAX -> new Max();
            case PRODUCT -> new Product();
            case DIV -> new Divide();
            case MOD -> new Modulo();
            case POWER -> new Power();
            case LOGARITHM -> new Logarithm();
            case ABS -> new Absolute();
            case FLOOR -> new Floor();
            case ANGLE_FIX -> new AngleFix();
            case RAD -> new DegreesToRadians();
            case DEG -> new RadiansToDegrees();
            case SIN -> new Sine();
            case COS -> new Cosine();
            case TAN -> new Tangent();
            case ASIN -> new ArcSine();
            case ACOS -> new ArcCosine();
            case ATAN2 -> new ArcTangent2();
            case DOT -> new DotProduct();
            case CROSS -> new CrossProduct();
            case Q_TRANSFORM -> new QuaternionTransform();
            case V_MAG -> new VectorMagnitude();
            case V_NORM -> new VectorNormalize();
            case V_LOOK_ALONG -> new LookAlong();
            case Q_SLERP -> new QuaternionSlerp();
            case Q_MUL -> new QuaternionMultiply();
            case V_SCALE -> new VectorScale();
            case V_DISTANCE -> new VectorDistance();
            case V_PROJECT -> new VectorProject();
            case V_REJECT -> new VectorReject();
            case V_CLAMP_LENGTH -> new VectorClampLength();
            case V_ANGLE -> new VectorAngle();
            case V_SIGNED_ANGLE -> new VectorSignedAngle();
            case V_LERP -> new VectorLerp();
            case Q_CONJUGATE -> new QuaternionConjugate();
            case Q_INVERSE -> new QuaternionInverse();
            case Q_NORMALIZE -> new QuaternionNormalize();
            case Q_ERROR -> new QuaternionError();
            case Q_FROM_AXIS_ANGLE -> new QuaternionFromAxisAngle();
            case Q_FROM_EULER -> new QuaternionFromEuler();
            case Q_TO_EULER -> new QuaternionToEuler();
            case Q_INVERSE_TRANSFORM -> new QuaternionInverseTransform();
        };
    }

    /**
     * The label is looked up from the kind, so every subclass shares this method and none
     * overrides it.
     */
    public Component getDisplayName() {
        return CircuitLdGraphText.functionKind(kind);
    }

    @Override
    public void onDefineOptions(IOptionDefinitionContext context) {
        // The base Node's option definitions run before this method adds anything of its own.
        super.onDefineOptions(context);
        // Kinds with a fixed input count get no option at all, and inputCount then ignores stored
        // options for them and uses the kind's minimum.
        if (kind.supportsVariableInputCount()) {
            // The option type is the shared INPUT_COUNT_2_TO_6 handle and its default is the
            // kind's minimum. inputCount falls back to that same value when the option is unset,
            // so a fresh node and a node with no stored value lay out the same ports.
            context.addOption("input_count", CircuitLdGraphTypes.INPUT_COUNT_2_TO_6)
                    .withDisplayName(CircuitLdGraphText.option("inputs"))
                    .withDefaultValue(kind.minInputs())
                    .build();
        }
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The schema is built from the input count read at the moment ports are defined, so the
        // ports reflect the input_count value held at that time.
        ComponentSchema schema = kind.schema(inputCount());
        // Input ports are added through CircuitLdGraphTypes.addInputPortWithoutEmbedded on this
        // node rather than through the context. Each port's schema name serves as both its id and
        // its literal display label, and typeHandle maps the schema's signal type to a graph type
        // handle.
        for (PortDef port : schema.inputs()) {
            CircuitLdGraphTypes.addInputPortWithoutEmbedded(
                    this,
                    port.name(),
                    CircuitLdGraphTypes.typeHandle(port.type()),
                    Component.literal(port.name())
            );
        }
        // Outputs are added through the context builder, again with the schema name as id and
        // label; the result of withDisplayName is cast back to IOutputPortBuilder before build is
        // called.
        for (PortDef port : schema.outputs()) {
            ((IOutputPortBuilder) context.addOutputPort(port.name(), CircuitLdGraphTypes.typeHandle(port.type()))
                    .withDisplayName(Component.literal(port.name())))
                    .build();
        }
    }

    /**
     * Returns how many inputs the schema should be built for. Fixed-count kinds return minInputs
     * directly. Variable kinds read the input_count int option with minInputs as the default and
     * pass it through kind.resolveInputCount, so any adjustment of the stored value is left to
     * that method. For example, a variable kind whose minimum is 2, on a node with no stored
     * option, reads 2 and returns resolveInputCount(2).
     */
    protected final int inputCount() {
        if (!kind.supportsVariableInputCount()) {
            return kind.minInputs();
        }
        return kind.resolveInputCount(CircuitLdGraphNodeOptions.intOption(this, "input_count", kind.minInputs()));
    }

    /**
     * Each nested subclass only fixes its kind through a public no-argument constructor. Its
     * NodeAttribute names it, places it in the circuit/function group and limits it to
     * CircuitLdGraph. The attribute names are written out by hand rather than derived from the
     * constant; for instance, DIV is registered as function_divide and V_MAG as
     * function_vector_magnitude.
     */
    @NodeAttribute(name = "function_min", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Min extends FunctionDispatchLdNode {
        public Min() {
            super(FunctionKind.MIN);
        }
    }

    @NodeAttribute(name = "function_max", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Max extends FunctionDispatchLdNode {
        public Max() {
            super(FunctionKind.MAX);
        }
    }

    @NodeAttribute(name = "function_product", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Product extends FunctionDispatchLdNode {
        public Product() {
            super(FunctionKind.PRODUCT);
        }
    }

    @NodeAttribute(name = "function_divide", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Divide extends FunctionDispatchLdNode {
        public Divide() {
            super(FunctionKind.DIV);
        }
    }

    @NodeAttribute(name = "function_modulo", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Modulo extends FunctionDispatchLdNode {
        public Modulo() {
            super(FunctionKind.MOD);
        }
    }

    @NodeAttribute(name = "function_power", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Power extends FunctionDispatchLdNode {
        public Power() {
            super(FunctionKind.POWER);
        }
    }

    @NodeAttribute(name = "function_logarithm", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Logarithm extends FunctionDispatchLdNode {
        public Logarithm() {
            super(FunctionKind.LOGARITHM);
        }
    }

    @NodeAttribute(name = "function_abs", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Absolute extends FunctionDispatchLdNode {
        public Absolute() {
            super(FunctionKind.ABS);
        }
    }

    @NodeAttribute(name = "function_floor", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Floor extends FunctionDispatchLdNode {
        public Floor() {
            super(FunctionKind.FLOOR);
        }
    }

    @NodeAttribute(name = "function_angle_fix", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class AngleFix extends FunctionDispatchLdNode {
        public AngleFix() {
            super(FunctionKind.ANGLE_FIX);
        }
    }

    @NodeAttribute(name = "function_rad", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class DegreesToRadians extends FunctionDispatchLdNode {
        public DegreesToRadians() {
            super(FunctionKind.RAD);
        }
    }

    @NodeAttribute(name = "function_deg", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class RadiansToDegrees extends FunctionDispatchLdNode {
        public RadiansToDegrees() {
            super(FunctionKind.DEG);
        }
    }

    @NodeAttribute(name = "function_sin", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Sine extends FunctionDispatchLdNode {
        public Sine() {
            super(FunctionKind.SIN);
        }
    }

    @NodeAttribute(name = "function_cos", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Cosine extends FunctionDispatchLdNode {
        public Cosine() {
            super(FunctionKind.COS);
        }
    }

    @NodeAttribute(name = "function_tan", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class Tangent extends FunctionDispatchLdNode {
        public Tangent() {
            super(FunctionKind.TAN);
        }
    }

    @NodeAttribute(name = "function_asin", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class ArcSine extends FunctionDispatchLdNode {
        public ArcSine() {
            super(FunctionKind.ASIN);
        }
    }

    @NodeAttribute(name = "function_acos", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class ArcCosine extends FunctionDispatchLdNode {
        public ArcCosine() {
            super(FunctionKind.ACOS);
        }
    }

    @NodeAttribute(name = "function_atan2", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class ArcTangent2 extends FunctionDispatchLdNode {
        public ArcTangent2() {
            super(FunctionKind.ATAN2);
        }
    }

    @NodeAttribute(name = "function_dot", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class DotProduct extends FunctionDispatchLdNode {
        public DotProduct() {
            super(FunctionKind.DOT);
        }
    }

    @NodeAttribute(name = "function_cross", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class CrossProduct extends FunctionDispatchLdNode {
        public CrossProduct() {
            super(FunctionKind.CROSS);
        }
    }

    @NodeAttribute(name = "function_quaternion_transform", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionTransform extends FunctionDispatchLdNode {
        public QuaternionTransform() {
            super(FunctionKind.Q_TRANSFORM);
        }
    }

    @NodeAttribute(name = "function_vector_magnitude", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorMagnitude extends FunctionDispatchLdNode {
        public VectorMagnitude() {
            super(FunctionKind.V_MAG);
        }
    }

    @NodeAttribute(name = "function_vector_normalize", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorNormalize extends FunctionDispatchLdNode {
        public VectorNormalize() {
            super(FunctionKind.V_NORM);
        }
    }

    @NodeAttribute(name = "function_look_along", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class LookAlong extends FunctionDispatchLdNode {
        public LookAlong() {
            super(FunctionKind.V_LOOK_ALONG);
        }
    }

    @NodeAttribute(name = "function_quaternion_slerp", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionSlerp extends FunctionDispatchLdNode {
        public QuaternionSlerp() {
            super(FunctionKind.Q_SLERP);
        }
    }

    @NodeAttribute(name = "function_quaternion_multiply", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionMultiply extends FunctionDispatchLdNode {
        public QuaternionMultiply() {
            super(FunctionKind.Q_MUL);
        }
    }

    @NodeAttribute(name = "function_vector_scale", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorScale extends FunctionDispatchLdNode {
        public VectorScale() {
            super(FunctionKind.V_SCALE);
        }
    }

    @NodeAttribute(name = "function_vector_distance", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorDistance extends FunctionDispatchLdNode {
        public VectorDistance() {
            super(FunctionKind.V_DISTANCE);
        }
    }

    @NodeAttribute(name = "function_vector_project", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorProject extends FunctionDispatchLdNode {
        public VectorProject() {
            super(FunctionKind.V_PROJECT);
        }
    }

    @NodeAttribute(name = "function_vector_reject", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorReject extends FunctionDispatchLdNode {
        public VectorReject() {
            super(FunctionKind.V_REJECT);
        }
    }

    @NodeAttribute(name = "function_vector_clamp_length", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorClampLength extends FunctionDispatchLdNode {
        public VectorClampLength() {
            super(FunctionKind.V_CLAMP_LENGTH);
        }
    }

    @NodeAttribute(name = "function_vector_angle", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorAngle extends FunctionDispatchLdNode {
        public VectorAngle() {
            super(FunctionKind.V_ANGLE);
        }
    }

    @NodeAttribute(name = "function_vector_signed_angle", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorSignedAngle extends FunctionDispatchLdNode {
        public VectorSignedAngle() {
            super(FunctionKind.V_SIGNED_ANGLE);
        }
    }

    @NodeAttribute(name = "function_vector_lerp", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class VectorLerp extends FunctionDispatchLdNode {
        public VectorLerp() {
            super(FunctionKind.V_LERP);
        }
    }

    @NodeAttribute(name = "function_quaternion_conjugate", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionConjugate extends FunctionDispatchLdNode {
        public QuaternionConjugate() {
            super(FunctionKind.Q_CONJUGATE);
        }
    }

    @NodeAttribute(name = "function_quaternion_inverse", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionInverse extends FunctionDispatchLdNode {
        public QuaternionInverse() {
            super(FunctionKind.Q_INVERSE);
        }
    }

    @NodeAttribute(name = "function_quaternion_normalize", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionNormalize extends FunctionDispatchLdNode {
        public QuaternionNormalize() {
            super(FunctionKind.Q_NORMALIZE);
        }
    }

    @NodeAttribute(name = "function_quaternion_error", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionError extends FunctionDispatchLdNode {
        public QuaternionError() {
            super(FunctionKind.Q_ERROR);
        }
    }

    @NodeAttribute(name = "function_quaternion_from_axis_angle", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionFromAxisAngle extends FunctionDispatchLdNode {
        public QuaternionFromAxisAngle() {
            super(FunctionKind.Q_FROM_AXIS_ANGLE);
        }
    }

    @NodeAttribute(name = "function_quaternion_from_euler", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionFromEuler extends FunctionDispatchLdNode {
        public QuaternionFromEuler() {
            super(FunctionKind.Q_FROM_EULER);
        }
    }

    @NodeAttribute(name = "function_quaternion_to_euler", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionToEuler extends FunctionDispatchLdNode {
        public QuaternionToEuler() {
            super(FunctionKind.Q_TO_EULER);
        }
    }

    /**
     * This is the last of 42 subclasses, one per case in create. Every case constructs the
     * subclass whose constructor passes that same constant, so create(k).kind() equals k for every
     * non-null k, and a new subclass must keep that pairing.
     */
    @NodeAttribute(name = "function_quaternion_inverse_transform", group = "circuit/function", graphTypes = CircuitLdGraph.class)
    public static final class QuaternionInverseTransform extends FunctionDispatchLdNode {
        public QuaternionInverseTransform() {
            super(FunctionKind.Q_INVERSE_TRANSFORM);
        }
    }
}
