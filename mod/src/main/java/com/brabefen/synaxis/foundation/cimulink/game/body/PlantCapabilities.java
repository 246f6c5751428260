/*
 * Summarizes what a plant can do: the names of its input and output ports and which of three
 * execution domains it allows. Two factories build the same summary from either an endpoint or a
 * plant port. The endpoint factory uses the definition's schema and the binding's domain answers.
 * The port factory uses the port's own schema and its supportsDomain answers.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;

import java.util.List;

public record PlantCapabilities(
        List<String> writableInputs,
        List<String> readableOutputs,
        boolean supportsGameTick,
        boolean supportsPhysicsReadonly,
        boolean supportsPhysicsControl
) {

    /**
     * Null port lists become empty lists, and both lists are copied into unmodifiable lists, so
     * later changes to the caller's lists do not reach this record; a null name inside a list
     * makes List.copyOf throw.
     */
    public PlantCapabilities {
        writableInputs = List.copyOf(writableInputs == null ? List.of() : writableInputs);
        readableOutputs = List.copyOf(readableOutputs == null ? List.of() : readableOutputs);
    }

    /**
     * Port names keep the schema's order, and each flag is the binding's allowDomain answer for
     * that domain; a null endpoint is rejected with IllegalArgumentException.
     */
    public static PlantCapabilities from(CimulinkEndpoint endpoint) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Plant capabilities require an endpoint");
        }
        return new PlantCapabilities(
                endpoint.definition().schema().inputs().stream().map(port -> port.name()).toList(),
                endpoint.definition().schema().outputs().stream().map(port -> port.name()).toList(),
                endpoint.binding().allowDomain(ExecutionDomain.GAME_TICK),
                endpoint.binding().allowDomain(ExecutionDomain.PHYSICS_SUBSTEP_READONLY),
                endpoint.binding().allowDomain(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL)
        );
    }

    /**
     * Same mapping as the endpoint factory, but the flags come from the port's own supportsDomain
     * answers.
     */
    public static PlantCapabilities from(PlantPort port) {
        if (port == null) {
            throw new IllegalArgumentException("Plant capabilities require a plant port");
        }
        return new PlantCapabilities(
                port.schema().inputs().stream().map(field -> field.name()).toList(),
                port.schema().outputs().stream().map(field -> field.name()).toList(),
                port.supportsDomain(ExecutionDomain.GAME_TICK),
                port.supportsDomain(ExecutionDomain.PHYSICS_SUBSTEP_READONLY),
                port.supportsDomain(ExecutionDomain.PHYSICS_SUBSTEP_CONTROL)
        );
    }
}
