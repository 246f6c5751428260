/*
 * Builds the add-node menu of a circuit graph editor from a fixed catalog of categories. Each
 * category holds entries that pair a translation key suffix and an English search name with a node
 * class. configure checks that catalog against the node types the graph model reports as supported
 * and keeps only the matching entries. Each non-empty category becomes a branch under one root,
 * with one leaf per entry, and each leaf carries a factory that creates its node through
 * CustomGraphModelImpl. The tree replaces the item library's node tree, and the library's other
 * trees are hidden.
 */
package com.brabefen.synaxis.content.blocks.circuit.ldgraph.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.util.TreeBuilder;
import com.lowdragmc.lowdraglib2.nodegraphtookit.api.node.Node;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibrary;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.ItemLibraryItem;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.itemlibrary.NodeModelLibraryItem;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.CustomGraphModelImpl;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.GraphModel;
import com.brabefen.synaxis.content.blocks.circuit.ldgraph.CircuitLdGraphText;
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

import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds only static data and helpers; the private constructor prevents instances.
 */
public final class CircuitNodeLibrary {

    /**
     * The list order sets the branch order in the menu, and the order within each list sets the
     * leaf order. A category key forms the display key library.category.<key> and an entry key
     * forms library.entry.<key>, so renaming a key changes which translation is looked up. The
     * second string is the searchable text and is used as given. Adding a node class here is not
     * enough on its own: configure drops any entry whose class the graph model does not list as
     * supported.
     */
    private static final List<Category> CATEGORIES = List.of(
            new Category("io", "I/O", List.of(
                    entry("real_input", "Real Input", PublicInputLdNode.Real.class),
                    entry("boolean_input", "Boolean Input", PublicInputLdNode.Boolean.class),
                    entry("vec3_input", "Vec3 Input", PublicInputLdNode.Vec3.class),
                    entry("quaternion_input", "Quaternion Input", PublicInputLdNode.Quaternion.class),
                    entry("real_output", "Real Output", PublicOutputLdNode.Real.class),
                    entry("boolean_output", "Boolean Output", PublicOutputLdNode.Boolean.class),
                    entry("vec3_output", "Vec3 Output", PublicOutputLdNode.Vec3.class),
                    entry("quaternion_output", "Quaternion Output", PublicOutputLdNode.Quaternion.class),
                    entry("imu", "IMU", ImuLdNode.class),
                    entry("bus", "Bus", BusLdNode.class),
                    entry("luacuit", "Luacuit", LuacuitLdNode.class)
            )),
            new Category("constants", "Constants", List.of(
                    entry("real_constant", "Real Constant", RealConstantLdNode.class),
                    entry("boolean_constant", "Boolean Constant", BoolConstantLdNode.class),
                    entry("vec3_constant", "Vec3 Constant", Vec3ConstantLdNode.class),
                    entry("quaternion_constant", "Quaternion Constant", QuaternionConstantLdNode.class)
            )),
            new Category("logic", "Logic", List.of(
                    entry("logic_and", "AND Gate", LogicGateLdNode.And.class),
                    entry("logic_or", "OR Gate", LogicGateLdNode.Or.class),
                    entry("logic_not", "NOT Gate", LogicGateLdNode.Not.class),
                    entry("logic_xor", "XOR Gate", LogicGateLdNode.Xor.class),
                    entry("comparator", "Comparator", RealComparatorLdNode.class),
                    entry("flexible_boolean", "Flexible Boolean", FlexibleBooleanLdNode.class)
            )),
            new Category("math", "Math", List.of(
                    entry("weighted_sum", "Weighted Sum", WeightedSumLdNode.class),
                    entry("min", "Min", FunctionDispatchLdNode.Min.class),
                    entry("max", "Max", FunctionDispatchLdNode.Max.class),
                    entry("product", "Product", FunctionDispatchLdNode.Product.class),
                    entry("divide", "Divide", FunctionDispatchLdNode.Divide.class),
                    entry("modulo", "Modulo", FunctionDispatchLdNode.Modulo.class),
                    entry("power", "Power", FunctionDispatchLdNode.Power.class),
                    entry("logarithm", "Logarithm", FunctionDispatchLdNode.Logarithm.class),
                    entry("absolute", "Absolute", FunctionDispatchLdNode.Absolute.class),
                    entry("floor", "Floor", FunctionDispatchLdNode.Floor.class),
                    entry("angle_fix", "Angle Fix", FunctionDispatchLdNode.AngleFix.class),
                    entry("degrees_to_radians", "Degrees to Radians", FunctionDispatchLdNode.DegreesToRadians.class),
                    entry("radians_to_degrees", "Radians to Degrees", FunctionDispatchLdNode.RadiansToDegrees.class),
                    entry("sine", "Sine", FunctionDispatchLdNode.Sine.class),
                    entry("cosine", "Cosine", FunctionDispatchLdNode.Cosine.class),
                    entry("tangent", "Tangent", FunctionDispatchLdNode.Tangent.class),
                    entry("arc_sine", "Arc Sine", FunctionDispatchLdNode.ArcSine.class),
                    entry("arc_cosine", "Arc Cosine", FunctionDispatchLdNode.ArcCosine.class),
                    entry("arc_tangent_2", "Arc Tangent 2", FunctionDispatchLdNode.ArcTangent2.class)
            )),
            new Category("vector", "Vector", List.of(
                    entry("vector_adapter", "Vector Adapter", VectorAdapterLdNode.class),
                    entry("dot_product", "Dot Product", FunctionDispatchLdNode.DotProduct.class),
                    entry("cross_product", "Cross Product", FunctionDispatchLdNode.CrossProduct.class),
                    entry("vector_magnitude", "Vector Magnitude", FunctionDispatchLdNode.VectorMagnitude.class),
                    entry("vector_normalize", "Vector Normalize", FunctionDispatchLdNode.VectorNormalize.class),
                    entry("look_along", "Look Along", FunctionDispatchLdNode.LookAlong.class),
                    entry("vector_scale", "Vector Scale", FunctionDispatchLdNode.VectorScale.class),
                    entry("vector_distance", "Vector Distance", FunctionDispatchLdNode.VectorDistance.class),
                    entry("vector_project", "Vector Project", FunctionDispatchLdNode.VectorProject.class),
                    entry("vector_reject", "Vector Reject", FunctionDispatchLdNode.VectorReject.class),
                    entry("vector_clamp_length", "Vector Clamp Length", FunctionDispatchLdNode.VectorClampLength.class),
                    entry("vector_angle", "Vector Angle", FunctionDispatchLdNode.VectorAngle.class),
                    entry("vector_signed_angle", "Vector Signed Angle", FunctionDispatchLdNode.VectorSignedAngle.class),
                    entry("vector_lerp", "Vector Lerp", FunctionDispatchLdNode.VectorLerp.class)
            )),
            new Category("quaternion", "Quaternion", List.of(
                    entry("quaternion_transform", "Quaternion Transform", FunctionDispatchLdNode.QuaternionTransform.class),
                    entry("quaternion_slerp", "Quaternion Slerp", FunctionDispatchLdNode.QuaternionSlerp.class),
                    entry("quaternion_multiply", "Quaternion Multiply", FunctionDispatchLdNode.QuaternionMultiply.class),
                    entry("quaternion_conjugate", "Quaternion Conjugate", FunctionDispatchLdNode.QuaternionConjugate.class),
                    entry("quaternion_inverse", "Quaternion Inverse", FunctionDispatchLdNode.QuaternionInverse.class),
                    entry("quaternion_normalize", "Quaternion Normalize", FunctionDispatchLdNode.QuaternionNormalize.class),
                    entry("quaternion_error", "Quaternion Error", FunctionDispatchLdNode.QuaternionError.class),
                    entry("quaternion_from_axis_angle", "Quaternion From Axis Angle", FunctionDispatchLdNode.QuaternionFromAxisAngle.class),
                    entry("quaternion_from_euler", "Quaternion From Euler", FunctionDispatchLdNode.QuaternionFromEuler.class),
                    entry("quaternion_to_euler", "Quaternion To Euler", FunctionDispatchLdNode.QuaternionToEuler.class),
                    entry("quaternion_inverse_transform", "Quaternion Inverse Transform", FunctionDispatchLdNode.QuaternionInverseTransform.class)
            )),
            new Category("temporal", "Temporal", List.of(
                    entry("flip_flop", "Flip Flop", FlipFlopLdNode.class),
                    entry("shifter", "Shifter", ShifterLdNode.class),
                    entry("low_pass", "Low Pass", LowPassFilterLdNode.class),
                    entry("pid_controller", "PID Controller", PidControllerLdNode.class)
            )),
            new Category("routing", "Routing", List.of(
                    entry("mux", "Mux", Mux2LdNode.class)
            ))
    );

    private CircuitNodeLibrary() {
    }

    /**
     * Rebuilds the library tree from scratch on each call, so calling it again after the model's
     * supported nodes change gives a fresh menu with no stale leaves. For example, a model that
     * supports only RealConstantLdNode and Mux2LdNode gives a root with a Constants branch holding
     * one leaf and a Routing branch holding one leaf, and the other six categories are skipped.
     */
    public static void configure(ItemLibrary itemLibrary, GraphModel graphModel) {
        // With either argument null the library is left exactly as it was.
        if (itemLibrary == null || graphModel == null) {
            return;
        }

        // The supported types are gathered into a set so each entry's check is a hash lookup.
        // Matching uses class equality, so a subclass of a listed node class matches only if it is
        // listed itself. Duplicate types in the model's list collapse.
        var supportedNodes = graphModel.getSupportNodes().stream()
                .collect(Collectors.toUnmodifiableSet());
        // The root item is created first, and every category branch is attached beneath it.
        var builder = TreeBuilder.<ItemLibraryItem, Void>start(root());

        for (var category : CATEGORIES) {
            // Filtering happens per category, keeping catalog order, before deciding whether the
            // category appears at all.
            var entries = category.entries().stream()
                    .filter(entry -> supportedNodes.contains(entry.nodeType()))
                    .toList();
            // Skipping here keeps categories with no supported nodes from showing as empty
            // folders.
            if (entries.isEmpty()) {
                continue;
            }
            // Leaves carry no attached data (the tree's data type is Void), so all behaviour sits
            // in the item built by item(entry).
            builder.branch(branch(category), node -> entries.forEach(entry -> node.leaf(item(entry), null)));
        }

        // Setting the root swaps in the whole new tree at once.
        itemLibrary.nodeTree.setRoot(builder.build());
        // The constant tree is emptied and hidden, and the recommendation tree is hidden, so only
        // the circuit node tree is visible in the container.
        itemLibrary.constantTree.setRoot(null);
        itemLibrary.constantTree.setDisplay(false);
        itemLibrary.recommendationTree.setDisplay(false);
        itemLibrary.treeContainer.setDisplay(true);
        // The footer hint is replaced with the circuit-specific double-click text.
        itemLibrary.tailLabel.setText(CircuitLdGraphText.ld("library.hint.double_click_add"));
    }

    /**
     * The root shows a translated name but searches under a fixed English label.
     */
    private static ItemLibraryItem root() {
        return new ItemLibraryItem()
                .setIcon(Icons.NODE)
                .setDisplayName(CircuitLdGraphText.ld("library.root"))
                .setSearchableName("Circuit Nodes");
    }

    /**
     * Builds the branch for one category: its display name comes from library.category.<key> and
     * its search text from the category's searchName.
     */
    private static ItemLibraryItem branch(Category category) {
        return new ItemLibraryItem()
                .setIcon(Icons.RIGHT_ARROW_NO_BAR_S)
                .setDisplayName(CircuitLdGraphText.ld("library.category." + category.key()))
                .setSearchableName(category.searchName());
    }

    /**
     * The factory passes the graph's creation data plus the entry's class to
     * CustomGraphModelImpl.createNodeFromData, so the leaf creates an instance of exactly that
     * type. The cast restores the NodeModelLibraryItem type after the chained setters.
     */
    private static NodeModelLibraryItem item(Entry entry) {
        return (NodeModelLibraryItem) new NodeModelLibraryItem(
                entry.searchName(),
                data -> CustomGraphModelImpl.createNodeFromData(data, entry.nodeType()))
                .setIcon(entry.icon())
                .setDisplayName(CircuitLdGraphText.ld("library.entry." + entry.key()))
                .setSearchableName(entry.searchName());
    }

    /**
     * Every catalog entry gets the same generic node icon; only the Entry record itself allows a
     * different one.
     */
    private static Entry entry(String key, String searchName, Class<? extends Node> nodeType) {
        return new Entry(key, searchName, nodeType, Icons.NODE);
    }

    /**
     * Groups entries under one menu branch; key feeds the translation lookup and searchName the
     * search text.
     */
    private record Category(String key, String searchName, List<Entry> entries) {}

    /**
     * Describes one menu leaf: translation key suffix, search text, the node class to instantiate,
     * and its icon.
     */
    private record Entry(String key, String searchName, Class<? extends Node> nodeType, IGuiTexture icon) {}
}
