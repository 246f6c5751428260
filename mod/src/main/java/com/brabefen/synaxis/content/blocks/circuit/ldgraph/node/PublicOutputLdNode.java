/*
 * Declares the exit points of a circuit graph, mirroring the public input nodes. Each nested
 * subclass is a registered node that fixes one signal type, and every variant takes a single input
 * port named in, of that type. The abstract base holds the type and display name. create chooses
 * the subclass from a SignalType's kind, for code that builds a node from a type.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.NodeAttribute;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.definition.IPortDefinitionContext;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraph;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphTypes;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import net.minecraft.network.chat.Component;

public abstract class PublicOutputLdNode extends Node {
    private final SignalType signalType;
    private final Component displayName;

    protected PublicOutputLdNode(SignalType signalType, Component displayName) {
        // Null arguments fall back to the real variant's type and text, so the in port always has
        // a type.
        this.signalType = signalType == null ? SignalType.REAL : signalType;
        this.displayName = displayName == null ? CircuitLdGraphText.node("real_public_output") : displayName;
    }

    public final SignalType signalType() {
        return signalType;
    }

    public static PublicOutputLdNode create(SignalType type) {
        // Only the kind matters, and the node returned carries its subclass's own SignalType
        // constant. Null gives Real, and a QUATERNION kind gives Quaternion. Pose, twist and
        // bundle kinds throw IllegalArgumentException with the type in the message. There is no
        // default branch, so a new kind constant must be handled here before this compiles.
        return switch ((type == null ? SignalType.REAL : type).kind()) {
            case REAL -> new Real();
            case BOOLEAN -> new Boolean();
            case VEC3 -> new Vec3();
            case QUATERNION -> new Quaternion();
            case POSE, TWIST, BUNDLE -> throw new IllegalArgumentException("Unsupported public output signal type: " + type);
        };
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // The input is added through the CircuitLdGraphTypes helper with the literal label in, not
        // through the context passed to this method.
        CircuitLdGraphTypes.addInputPortWithoutEmbedded(this, "in", CircuitLdGraphTypes.typeHandle(signalType), Component.literal("in"));
    }

    @NodeAttribute(
            name = "real_public_output",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Real extends PublicOutputLdNode {
        public Real() {
            super(SignalType.REAL, CircuitLdGraphText.node("real_public_output"));
        }
    }

    /**
     * Within this file, Boolean names this nested node class and shadows java.lang.Boolean.
     */
    @NodeAttribute(
            name = "boolean_public_output",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Boolean extends PublicOutputLdNode {
        public Boolean() {
            super(SignalType.BOOLEAN, CircuitLdGraphText.node("boolean_public_output"));
        }
    }

    @NodeAttribute(
            name = "vec3_public_output",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Vec3 extends PublicOutputLdNode {
        public Vec3() {
            super(SignalType.VEC3, CircuitLdGraphText.node("vec3_public_output"));
        }
    }

    @NodeAttribute(
            name = "quaternion_public_output",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Quaternion extends PublicOutputLdNode {
        public Quaternion() {
            super(SignalType.QUATERNION, CircuitLdGraphText.node("quaternion_public_output"));
        }
    }
}
