/*
 * Immutable settings for one script component: owner endpoint, source, budget, prepared program,
 * exposed schema and compile error. Missing source becomes empty and a missing budget becomes the
 * default. The exposed schema is the explicit one when given, otherwise the prepared program's,
 * otherwise a schema with no ports.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.List;

public record LuacuitComponentConfig(
    EndpointId ownerEndpointId,
    String source,
    LuacuitBudget budget,
    LuacuitPreparedProgram preparedProgram,
    ComponentSchema effectiveSchema,
    LuacuitDiagnostic compileDiagnostic
) implements ComponentConfig {
    private static final ComponentSchema EMPTY_SCHEMA = ComponentSchema.of(List.of(), List.of());

    public LuacuitComponentConfig(
        EndpointId ownerEndpointId,
        String source,
        LuacuitBudget budget,
        LuacuitPreparedProgram preparedProgram,
        LuacuitDiagnostic compileDiagnostic
    ) {
        // Passes a null effective schema so that the canonical constructor derives it from the
        // prepared program.
        this(ownerEndpointId, source, budget, preparedProgram, null, compileDiagnostic);
    }

    public LuacuitComponentConfig {
        if (ownerEndpointId == null) {
            throw new IllegalArgumentException("Luacuit config requires an owner endpoint id");
        }
        source = source == null ? "" : source;
        budget = budget == null ? LuacuitBudget.DEFAULT : budget;
        effectiveSchema = effectiveSchema == null
            ? preparedProgram == null ? EMPTY_SCHEMA : preparedProgram.schema()
            : effectiveSchema;
    }

    public ComponentSchema schema() {
        return effectiveSchema;
    }

    /**
     * Needs both a program and no compile diagnostic, so a program that came with an error is
     * never run.
     */
    public boolean compilable() {
        return preparedProgram != null && compileDiagnostic == null;
    }
}
