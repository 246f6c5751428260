/*
 * Declares the circuit editor's graph type. It fixes which node classes and port data types the
 * graph offers, and it builds its model as a CircuitLdGraphModel bound to this graph. It also
 * carries blueprint metadata that the node model does not hold. captureMetadata copies the format
 * version, name, node sizes, link waypoints and node summaries from a blueprint, and package-level
 * accessors hand them back. The UI context is kept apart from that metadata: captureMetadata
 * leaves it untouched, and only setUiContext changes it.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.api.graph.Graph;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandle;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.type.TypeHandles;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.BoolConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.BusLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlexibleBooleanLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FlipFlopLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.FunctionDispatchLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ImuLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LogicGateLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LowPassFilterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.LuacuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Mux2LdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.NestedCircuitLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PidControllerLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicInputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.PublicOutputLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.QuaternionConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealComparatorLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.RealConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.ShifterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.Vec3ConstantLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.VectorAdapterLdNode;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.node.WeightedSumLdNode;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CircuitBlueprint;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;

import java.util.List;
import java.util.Map;

/** LowDragLib v2 graph document for the Circuit authoring block. */
public final class CircuitLdGraph extends Graph {
    /**
     * Node classes the graph reports through getSupportNodes, in this order. Public inputs and
     * outputs have one nested class per signal kind (real, boolean, vec3, quaternion), and each
     * function of FunctionDispatchLdNode has its own nested class. List.of makes the list
     * immutable, so the shared instance can be returned as it is.
     */
    private static final List<Class<? extends Node>> SUPPORT_NODES = List.of(
            PublicInputLdNode.Real.class,
            PublicInputLdNode.Boolean.class,
            PublicInputLdNode.Vec3.class,
            PublicInputLdNode.Quaternion.class,
            PublicOutputLdNode.Real.class,
            PublicOutputLdNode.Boolean.class,
            PublicOutputLdNode.Vec3.class,
            PublicOutputLdNode.Quaternion.class,
            RealConstantLdNode.class,
            BoolConstantLdNode.class,
            Vec3ConstantLdNode.class,
            QuaternionConstantLdNode.class,
            WeightedSumLdNode.class,
            RealComparatorLdNode.class,
            LogicGateLdNode.And.class,
            LogicGateLdNode.Or.class,
            LogicGateLdNode.Not.class,
            LogicGateLdNode.Xor.class,
            FlexibleBooleanLdNode.class,
            FlipFlopLdNode.class,
            ShifterLdNode.class,
            LowPassFilterLdNode.class,
            PidControllerLdNode.class,
            Mux2LdNode.class,
            VectorAdapterLdNode.class,
            NestedCircuitLdNode.class,
            ImuLdNode.class,
            BusLdNode.class,
            LuacuitLdNode.class,
            FunctionDispatchLdNode.Min.class,
            FunctionDispatchLdNode.Max.class,
            FunctionDispatchLdNode.Product.class,
            FunctionDispatchLdNode.Divide.class,
            FunctionDispatchLdNode.Modulo.class,
            FunctionDispatchLdNode.Power.class,
            FunctionDispatchLdNode.Logarithm.class,
            FunctionDispatchLdNode.Absolute.class,
            FunctionDispatchLdNode.Floor.class,
            FunctionDispatchLdNode.AngleFix.class,
            FunctionDispatchLdNode.DegreesToRadians.class,
            FunctionDispatchLdNode.RadiansToDegrees.class,
            FunctionDispatchLdNode.Sine.class,
            FunctionDispatchLdNode.Cosine.class,
            FunctionDispatchLdNode.Tangent.class,
            FunctionDispatchLdNode.ArcSine.class,
            FunctionDispatchLdNode.ArcCosine.class,
            FunctionDispatchLdNode.ArcTangent2.class,
            FunctionDispatchLdNode.DotProduct.class,
            FunctionDispatchLdNode.CrossProduct.class,
            FunctionDispatchLdNode.QuaternionTransform.class,
            FunctionDispatchLdNode.VectorMagnitude.class,
            FunctionDispatchLdNode.VectorNormalize.class,
            FunctionDispatchLdNode.LookAlong.class,
            FunctionDispatchLdNode.VectorScale.class,
            FunctionDispatchLdNode.VectorDistance.class,
            FunctionDispatchLdNode.VectorProject.class,
            FunctionDispatchLdNode.VectorReject.class,
            FunctionDispatchLdNode.VectorClampLength.class,
            FunctionDispatchLdNode.VectorAngle.class,
            FunctionDispatchLdNode.VectorSignedAngle.class,
            FunctionDispatchLdNode.VectorLerp.class,
            FunctionDispatchLdNode.QuaternionSlerp.class,
            FunctionDispatchLdNode.QuaternionMultiply.class,
            FunctionDispatchLdNode.QuaternionConjugate.class,
            FunctionDispatchLdNode.QuaternionInverse.class,
            FunctionDispatchLdNode.QuaternionNormalize.class,
            FunctionDispatchLdNode.QuaternionError.class,
            FunctionDispatchLdNode.QuaternionFromAxisAngle.class,
            FunctionDispatchLdNode.QuaternionFromEuler.class,
            FunctionDispatchLdNode.QuaternionToEuler.class,
            FunctionDispatchLdNode.QuaternionInverseTransform.class
    );
    /**
     * Port data type handles reported through getSupportTypes: the library's double, boolean and
     * int handles plus the circuit signal handles from CircuitLdGraphTypes.
     * CircuitLdGraphModel.canAssignTo requires an exact match whenever either port uses one of the
     * signal handles.
     */
    private static final List<TypeHandle> SUPPORT_TYPES = List.of(
            TypeHandles.DOUBLE,
            TypeHandles.BOOL,
            CircuitLdGraphTypes.VEC3_SIGNAL,
            CircuitLdGraphTypes.QUATERNION_SIGNAL,
            CircuitLdGraphTypes.POSE_SIGNAL,
            CircuitLdGraphTypes.TWIST_SIGNAL,
            CircuitLdGraphTypes.BUNDLE_SIGNAL,
            TypeHandles.INT
    );
    /**
     * Blueprint metadata kept on the graph. Until captureMetadata runs, it holds format 1, an
     * empty name and empty immutable maps.
     */
    private int blueprintFormatVersion = 1;
    private String blueprintName = "";
    private Map<NodeId, GraphLayout.Size> nodeSizes = Map.of();
    private Map<String, List<GraphLayout.Position>> linkWaypoints = Map.of();
    private Map<NodeId, String> nodeSummaries = Map.of();
    /**
     * Starts as EMPTY and never becomes null, because setUiContext swaps null for EMPTY.
     */
    private CircuitLdGraphUiContext uiContext = CircuitLdGraphUiContext.EMPTY;

    @Override
    protected CustomGraphModelImpl createGraphModel() {
        // Passing this lets the model reach uiContext; a model built for any other Graph type
        // falls back to EMPTY instead.
        return new CircuitLdGraphModel(this);
    }

    @Override
    public List<Class<? extends Node>> getSupportNodes() {
        return SUPPORT_NODES;
    }

    @Override
    public List<TypeHandle> getSupportTypes() {
        return SUPPORT_TYPES;
    }

    /**
     * Copies blueprint metadata onto the graph. A null blueprint is read as
     * CircuitBlueprint.empty(), so every field is reset rather than left stale. The maps are
     * stored exactly as the layout returns them and are not copied here.
     */
    void captureMetadata(CircuitBlueprint blueprint) {
        var safeBlueprint = blueprint == null ? CircuitBlueprint.empty() : blueprint;
        var layout = safeBlueprint.layout();
        this.blueprintFormatVersion = safeBlueprint.formatVersion();
        this.blueprintName = safeBlueprint.name();
        this.nodeSizes = layout.nodeSizes();
        this.linkWaypoints = layout.linkWaypoints();
        this.nodeSummaries = layout.nodeSummaries();
    }

    /**
     * Package-private accessors for the captured metadata. Before captureMetadata runs, they
     * return the defaults set above.
     */
    int blueprintFormatVersion() {
        return blueprintFormatVersion;
    }

    String blueprintName() {
        return blueprintName;
    }

    Map<NodeId, GraphLayout.Size> nodeSizes() {
        return nodeSizes;
    }

    Map<String, List<GraphLayout.Position>> linkWaypoints() {
        return linkWaypoints;
    }

    Map<NodeId, String> nodeSummaries() {
        return nodeSummaries;
    }

    public CircuitLdGraphUiContext uiContext() {
        return uiContext;
    }

    public void setUiContext(CircuitLdGraphUiContext uiContext) {
        this.uiContext = uiContext == null ? CircuitLdGraphUiContext.EMPTY : uiContext;
    }
}
