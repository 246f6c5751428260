/*
 * Turns a cuboid selection in the world into a CircuitBlueprint in three passes. compile() first
 * checks the size limit, then collects the endpoints that are in this level's dimension and inside
 * the box, sorted by y, then z, then x. It then gives each endpoint a node id or a public port
 * name, plus an editor position. Finally it walks the saved graph's resolved links: links with
 * both ends inside become LinkDefs, and links with exactly one end inside are counted. Node and
 * port names come from counters advanced in the sorted order, so the same placement always yields
 * the same names.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointDefinition;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Compiles the Cimulink endpoints placed in a block box into a circuit blueprint. Every endpoint
 * becomes a node, except Input Port and Output Port blocks, which are exported as the circuit's
 * public inputs and outputs. Links between two endpoints of the box are kept; links leaving the
 * box are dropped and reported.
 */
public final class CircuitWorldBlueprintCompiler {
    /**
     * Longest side of a selection, in blocks.
     */
    public static final int MAX_SELECTION_SIDE = 64;
    /**
     * Editor grid cells between neighbouring blocks, so default-sized nodes do not overlap.
     */
    private static final int GRID_COLUMNS_PER_BLOCK = 4;
    /**
     * Neighbouring blocks are 4 grid cells apart along x and 3 cells apart along z.
     */
    private static final int GRID_ROWS_PER_BLOCK = 3;

    private CircuitWorldBlueprintCompiler() {
    }

    /**
     * When empty is true, messages holds the single reason nothing was compiled.
     * exportedEndpointCount counts only Input and Output Port blocks, not ordinary nodes.
     */
    public record Result(boolean empty, List<String> messages, String fileName, CircuitBlueprint blueprint, int exportedEndpointCount) {
        public Result {
            // Copies the list, so later changes to the list compile() built cannot alter the
            // result.
            messages = List.copyOf(messages);
        }

        static Result empty(String message) {
            return new Result(true, List.of(message), "", CircuitBlueprint.empty(), 0);
        }
    }

    /**
     * Both corners are inclusive. Empty when every side is at most MAX_SELECTION_SIDE blocks.
     */
    public static Optional<String> selectionLimitError(BlockPos first, BlockPos second) {
        // The +1 counts both corners. Corners at x=0 and x=63 give sizeX 64, which passes; corners
        // at 0 and 64 give 65, which fails.
        int sizeX = Math.abs(first.getX() - second.getX()) + 1;
        int sizeY = Math.abs(first.getY() - second.getY()) + 1;
        int sizeZ = Math.abs(first.getZ() - second.getZ()) + 1;
        if (sizeX > MAX_SELECTION_SIDE || sizeY > MAX_SELECTION_SIDE || sizeZ > MAX_SELECTION_SIDE) {
            return Optional.of("Selection " + sizeX + "x" + sizeY + "x" + sizeZ + " is too large; each side may be at most "
                    + MAX_SELECTION_SIDE + " blocks.");
        }
        return Optional.empty();
    }

    public static Result compile(CimulinkLevelRuntime levelRuntime, BlockPos first, BlockPos second) {
        Optional<String> limitError = selectionLimitError(first, second);
        if (limitError.isPresent()) {
            return Result.empty(limitError.get());
        }
        // Normalising the corners lets either one be given first. inside() relies on min being at
        // most max on every axis.
        BlockPos min = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
        BlockPos max = new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
        // Endpoints are filtered by dimension, so endpoints elsewhere that share these coordinates
        // are not picked up.
        List<CimulinkEndpoint> selected = levelRuntime.runtime().endpoints().snapshot().values().stream()
                .filter(endpoint -> endpoint.address().dimension().equals(levelRuntime.level().dimension()))
                .filter(endpoint -> inside(endpoint.address().pos(), min, max))
                .sorted(Comparator.comparing((CimulinkEndpoint endpoint) -> endpoint.address().pos().getY())
                        .thenComparing(endpoint -> endpoint.address().pos().getZ())
                        .thenComparing(endpoint -> endpoint.address().pos().getX()))
                .toList();
        if (selected.isEmpty()) {
            return Result.empty("No Cimulink endpoints in the selected area.");
        }

        // Each endpoint maps to the node (or public port side) its links attach to.
        Map<EndpointId, NodeId> nodeIds = new LinkedHashMap<>();
        Map<EndpointId, String> publicPorts = new LinkedHashMap<>();
        List<NodeDef> nodes = new ArrayList<>();
        List<PortDef> publicInputs = new ArrayList<>();
        List<PortDef> publicOutputs = new ArrayList<>();
        Map<NodeId, GraphLayout.Position> positions = new LinkedHashMap<>();
        // Box width in blocks. Each y layer is shifted right by columns+1 blocks, leaving one
        // empty block column as a gap. For example, with min (0,0,0) and width 3, a block at
        // (2,1,1) gets grid x = 1 + (2 + 1*4)*4 = 25 and grid y = 1 + 1*3 = 4.
        int columns = max.getX() - min.getX() + 1;
        for (CimulinkEndpoint endpoint : selected) {
            EndpointDefinition definition = endpoint.definition();
            BlockPos pos = endpoint.address().pos();
            // Blocks lie out by x and z; each higher layer goes to the right of the one below.
            GraphLayout.Position position = new GraphLayout.Position(
                    1 + ((pos.getX() - min.getX()) + (pos.getY() - min.getY()) * (columns + 1)) * GRID_COLUMNS_PER_BLOCK,
                    1 + (pos.getZ() - min.getZ()) * GRID_ROWS_PER_BLOCK);
            // Port blocks do not become nodes. When a block's config has another class, the port
            // takes its signal type and value from InputPortConfig.DEFAULT.
            if (definition.componentType().equals(InputPortComponent.ID)) {
                String name = "in_" + publicInputs.size();
                InputPortConfig config = definition.config() instanceof InputPortConfig input ? input : InputPortConfig.DEFAULT;
                publicInputs.add(PortDef.input(name, config.signalType(), config.value()));
                // All public inputs share the PUBLIC_INPUTS node. publicPorts records which
                // exported port name belongs to this endpoint, and portRef() needs that name
                // later.
                nodeIds.put(endpoint.id(), NodeId.PUBLIC_INPUTS);
                publicPorts.put(endpoint.id(), name);
                // A public port has no NodeDef, so its layout position is stored under an id built
                // from its port name.
                positions.put(new NodeId("public_input_" + name), position);
            } else if (definition.componentType().equals(OutputPortComponent.ID)) {
                // Output Port blocks become out_0, out_1, and so on. Each carries only a signal
                // type, with no value.
                String name = "out_" + publicOutputs.size();
                OutputPortConfig config = definition.config() instanceof OutputPortConfig output ? output : OutputPortConfig.DEFAULT;
                publicOutputs.add(PortDef.output(name, config.signalType()));
                nodeIds.put(endpoint.id(), NodeId.PUBLIC_OUTPUTS);
                publicPorts.put(endpoint.id(), name);
                positions.put(new NodeId("public_output_" + name), position);
            } else {
                // Ordinary endpoints become nodes n0, n1, and so on, keeping their component type
                // and config unchanged.
                NodeId nodeId = new NodeId("n" + nodes.size());
                nodes.add(new NodeDef(nodeId, definition.componentType(), definition.config()));
                nodeIds.put(endpoint.id(), nodeId);
                positions.put(nodeId, position);
            }
        }

        List<LinkDef> links = new ArrayList<>();
        int droppedLinks = 0;
        // Links come from the whole saved graph, not only the box. nodeIds holds exactly the
        // selected endpoints, so it serves as the membership test.
        for (LinkRecord link : levelRuntime.runtime().savedGraph().resolvedLinks()) {
            boolean fromInside = nodeIds.containsKey(link.from().endpointId());
            boolean toInside = nodeIds.containsKey(link.to().endpointId());
            // A link with both ends inside is kept, and a link with one end inside is counted as
            // dropped. A link with neither end inside is skipped without being counted.
            if (fromInside && toInside) {
                // Both lookups in portRef() succeed here because both endpoint ids are keys of
                // nodeIds.
                links.add(new LinkDef(portRef(link.from(), nodeIds, publicPorts), portRef(link.to(), nodeIds, publicPorts)));
            } else if (fromInside || toInside) {
                droppedLinks++;
            }
        }

        List<String> messages = new ArrayList<>();
        if (droppedLinks > 0) {
            messages.add(droppedLinks + " link(s) leaving the selected area were not compiled.");
        }
        int exported = publicInputs.size() + publicOutputs.size();
        // The name comes from the minimum corner, so compiling the same box again gives the same
        // name. For example, corners (5,70,-3) and (2,64,0) give compiled_2_64_-3.
        String name = "compiled_" + min.getX() + "_" + min.getY() + "_" + min.getZ();
        CircuitBlueprint blueprint = new CircuitBlueprint(
                CircuitBlueprint.CURRENT_FORMAT,
                name,
                new CircuitDefinition(publicInputs, publicOutputs, nodes, links),
                new GraphLayout(positions, Map.of()));
        // The same name serves as both the result's file name and the blueprint's name.
        return new Result(false, messages, name, blueprint, exported);
    }

    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        // Every bound is inclusive, which matches the +1 in selectionLimitError.
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * A port block's own port is replaced by the public port it was exported as.
     */
    private static PortRef portRef(EndpointPortRef ref, Map<EndpointId, NodeId> nodeIds, Map<EndpointId, String> publicPorts) {
        NodeId node = nodeIds.get(ref.endpointId());
        // A system node takes its port name from publicPorts, and any other node keeps the
        // endpoint's own port name. Only port blocks were entered in publicPorts, so this relies
        // on system nodes being assigned only to them above.
        return node.isSystem() ? new PortRef(node, publicPorts.get(ref.endpointId())) : new PortRef(node, ref.port());
    }
}
