/*
 * Declared ports of a script: the input declarations, each pairing a port with whether its default
 * was written explicitly, and the output ports. Both lists are copied into unmodifiable form, and
 * a null list becomes empty.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;

import java.util.ArrayList;
import java.util.List;

public record LuacuitDefinition(
    List<LuacuitInputDeclaration> inputDeclarations,
    List<PortDef> outputs
) {
    public LuacuitDefinition {
        inputDeclarations = List.copyOf(inputDeclarations == null ? List.of() : inputDeclarations);
        outputs = List.copyOf(outputs == null ? List.of() : outputs);
    }

    /**
     * Every input built from a bare schema is marked as having no explicit default, so
     * reconcileAfterSourceApply keeps the stored overrides for all of those inputs.
     */
    public static LuacuitDefinition fromSchema(ComponentSchema schema) {
        ComponentSchema safeSchema = schema == null ? ComponentSchema.of(List.of(), List.of()) : schema;
        return new LuacuitDefinition(
            safeSchema.inputs()
                .stream()
                .map(port -> new LuacuitInputDeclaration(port, false))
                .toList(),
            safeSchema.outputs()
        );
    }

    public List<PortDef> inputs() {
        List<PortDef> result = new ArrayList<>(inputDeclarations.size());
        inputDeclarations.forEach(declaration -> result.add(declaration.port()));
        return List.copyOf(result);
    }

    /**
     * Builds a new schema from the current inputs and outputs on each call rather than caching
     * one.
     */
    public ComponentSchema schema() {
        return ComponentSchema.of(inputs(), outputs);
    }
}
