/*
 * Adapts a PlantProxyConfig into a circuit component that mirrors a routed plant: evaluate pulls
 * the plant's current values into the exposed outputs, and step pushes the exposed inputs to the
 * plant, tagged with the current tick. Both methods read everything from the config and fall back
 * to the empty config for any other config type; its exposed schema has no ports, so nothing is
 * read or written. An inactive route makes evaluate write each exposed output's default and makes
 * step do nothing. The component keeps no memory of its own.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body.adapter;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PlantProxyComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:plant_proxy");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        // A config of any other type gets the shared empty schema, the same ports the empty config
        // would expose.
        return config instanceof PlantProxyConfig proxyConfig ? proxyConfig.exposedSchema() : PlantProxyConfig.EMPTY_SCHEMA;
    }

    @Override
    public ComponentConfig defaultConfig() {
        return PlantProxyConfig.empty();
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return EmptyComponentMemory.INSTANCE;
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        PlantProxyConfig proxyConfig = config instanceof PlantProxyConfig next ? next : PlantProxyConfig.empty();
        var schema = proxyConfig.exposedSchema();
        // Each exposed output is listed with an empty dependency set, in schema order; with no
        // exposed outputs the map stays empty.
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        schema.outputs().forEach(output -> dependencies.put(output.name(), Set.of()));
        return new ComponentSemantics(true, true, true, proxyConfig.supportedDomains(), dependencies);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        PlantProxyConfig proxyConfig = config(config);
        // Even without an active route every exposed output receives a value, its declared
        // default.
        if (!proxyConfig.hasActiveRoute()) {
            writeDefaults(proxyConfig.exposedSchema(), out);
            return;
        }
        for (PortDef port : proxyConfig.exposedSchema().outputs()) {
            SignalValue value = ctx.services().readPlantOutput(ctx.domain(), proxyConfig.routePlantId(), port.name());
            // A null from the plant service is replaced by the port's declared default, so each
            // exposed output is written on every evaluate.
            out.write(new OutputPort(port.name()), value == null ? port.defaultValue() : value);
        }
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        PlantProxyConfig proxyConfig = config(config);
        if (!proxyConfig.hasActiveRoute()) {
            return;
        }
        // Only exposed inputs are forwarded, and only when a value is present; a null read makes
        // no write call for that port.
        for (PortDef port : proxyConfig.exposedSchema().inputs()) {
            SignalValue value = in.read(new InputPort(port.name()));
            if (value != null) {
                ctx.services().writePlantInput(ctx.domain(), proxyConfig.routePlantId(), port.name(), value, ctx.tick());
            }
        }
    }

    /**
     * Shared by evaluate and step so both apply the same fallback.
     */
    private static PlantProxyConfig config(ComponentConfig config) {
        return config instanceof PlantProxyConfig proxyConfig ? proxyConfig : PlantProxyConfig.empty();
    }

    private static void writeDefaults(ComponentSchema schema, SignalWriter out) {
        schema.outputs().forEach(port -> out.write(new OutputPort(port.name()), port.defaultValue()));
    }
}
