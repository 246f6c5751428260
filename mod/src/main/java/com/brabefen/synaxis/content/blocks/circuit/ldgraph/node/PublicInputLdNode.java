/*
 * Declares the entry points of a circuit graph. Each concrete nested subclass is a registered node
 * that fixes one signal type, and every variant exposes a single output port named out, typed by
 * that signal. The abstract base stores the type and display name. create maps a SignalType's kind
 * to the matching subclass, for code that builds a node from a type rather than by class.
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

public abstract class PublicInputLdNode extends Node {
    private final SignalType signalType;
    private final Component displayName;

    protected PublicInputLdNode(SignalType signalType, Component displayName) {
        // Null arguments fall back to the real variant's type and text, so the out port always has
        // a type.
        this.signalType = signalType == null ? SignalType.REAL : signalType;
        this.displayName = displayName == null ? CircuitLdGraphText.node("real_public_input") : displayName;
    }

    public final SignalType signalType() {
        return signalType;
    }

    public static PublicInputLdNode create(SignalType type) {
        // Only the argument's kind is used: the returned node holds its subclass's fixed
        // SignalType constant, not the object passed in. A null type counts as REAL and gives
        // Real, and a VEC3 kind gives Vec3. Pose, twist and bundle kinds throw
        // IllegalArgumentException. There is no default branch, so any new kind constant must be
        // handled here before this compiles.
        return switch ((type == null ? SignalType.REAL : type).kind()) {
            case REAL -> new Real();
            case BOOLEAN -> new Boolean();
            case VEC3 -> new Vec3();
            case QUATERNION -> new Quaternion();
            case POSE, TWIST, BUNDLE -> throw new IllegalArgumentException("Unsupported public input signal type: " + type);
        };
    }

    public Component getDisplayName() {
        return displayName;
    }

    @Override
    public void onDefinePorts(IPortDefinitionContext context) {
        super.onDefinePorts(context);
        // Unlike the public output's port, this port gets no explicit display name.
        context.addOutputPort("out", CircuitLdGraphTypes.typeHandle(signalType)).build();
    }

    @NodeAttribute(
            name = "real_public_input",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Real extends PublicInputLdNode {
        public Real() {
            super(SignalType.REAL, CircuitLdGraphText.node("real_public_input"));
        }
    }

    /**
     * Inside this file, the nested class Boolean shadows java.lang.Boolean, so the name Boolean
     * here refers to this node.
     */
    @NodeAttribute(
            name = "boolean_public_input",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Boolean extends PublicInputLdNode {
        public Boolean() {
            super(SignalType.BOOLEAN, CircuitLdGraphText.node("boolean_public_input"));
        }
    }

    @NodeAttribute(
            name = "vec3_public_input",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Vec3 extends PublicInputLdNode {
        public Vec3() {
            super(SignalType.VEC3, CircuitLdGraphText.node("vec3_public_input"));
        }
    }

    @NodeAttribute(
            name = "quaternion_public_input",
            group = "circuit",
            graphTypes = CircuitLdGraph.class
    )
    public static final class Quaternion extends PublicInputLdNode {
        public Quaternion() {
            super(SignalType.QUATERNION, CircuitLdGraphText.node("quaternion_public_input"));
        }
    }
}
