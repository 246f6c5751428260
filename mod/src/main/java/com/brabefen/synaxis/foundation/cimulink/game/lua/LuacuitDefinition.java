/*
 * Describes what a Luacuit program declares: its input declarations, its output ports, the
 * execution options it requests and the bus ports it reads. The canonical constructor replaces
 * nulls with empty collections or defaults and keeps unmodifiable copies. schema() builds a
 * ComponentSchema by taking the port out of each input declaration.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public record LuacuitDefinition(
        List<LuacuitInputDeclaration> inputDeclarations,
        List<PortDef> outputs,
        LuacuitExecutionOptions executionOptions,
        Set<LuacuitBusSnapshot.BusPortRef> declaredBusReads
) {
    /**
     * Uses the default execution options and an empty bus-read set.
     */
    public LuacuitDefinition(
            List<LuacuitInputDeclaration> inputDeclarations,
            List<PortDef> outputs
    ) {
        this(inputDeclarations, outputs, LuacuitExecutionOptions.DEFAULT, Set.of());
    }

    public LuacuitDefinition(
            List<LuacuitInputDeclaration> inputDeclarations,
            List<PortDef> outputs,
            LuacuitExecutionOptions executionOptions
    ) {
        this(inputDeclarations, outputs, executionOptions, Set.of());
    }

    /**
     * List.copyOf and Set.copyOf throw on null elements, and Set.copyOf collapses duplicate bus
     * refs into one.
     */
    public LuacuitDefinition {
        inputDeclarations = List.copyOf(inputDeclarations == null ? List.of() : inputDeclarations);
        outputs = List.copyOf(outputs == null ? List.of() : outputs);
        executionOptions = executionOptions == null ? LuacuitExecutionOptions.DEFAULT : executionOptions;
        declaredBusReads = Set.copyOf(declaredBusReads == null ? Set.of() : declaredBusReads);
    }

    /**
     * Wraps each schema input in a declaration with false as its flag and passes the outputs
     * through unchanged; a null schema gives an empty definition.
     */
    public static LuacuitDefinition fromSchema(ComponentSchema schema) {
        ComponentSchema safe = schema == null ? ComponentSchema.of(List.of(), List.of()) : schema;
        return new LuacuitDefinition(
                safe.inputs().stream().map(port -> new LuacuitInputDeclaration(port, false)).toList(),
                safe.outputs(),
                LuacuitExecutionOptions.DEFAULT,
                Set.of()
        );
    }

    /**
     * Rebuilt on each call, in declaration order.
     */
    public List<PortDef> inputs() {
        List<PortDef> ports = new ArrayList<>(inputDeclarations.size());
        inputDeclarations.forEach(declaration -> ports.add(declaration.port()));
        return List.copyOf(ports);
    }

    public ComponentSchema schema() {
        return ComponentSchema.of(inputs(), outputs);
    }
}
