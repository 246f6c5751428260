/*
 * Component type "synaxis:bus" that exposes configured plant ports as circuit wires. Each enabled
 * output spec becomes an output port that evaluate fills by reading matching plants, and each
 * enabled input spec becomes an input port whose value step pushes to matching plants. BusMemory
 * records the last value written per spec and plant so that unchanged values are not sent again. A
 * config that is not a BusConfig is treated as an empty bus in the default scope.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentMemory;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSemantics;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.InputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.OutputPort;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDirection;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalReader;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalWriter;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class BusComponent implements ComponentType {
    public static final ComponentTypeId ID = ComponentTypeId.of("synaxis:bus");

    @Override
    public ComponentTypeId id() {
        return ID;
    }

    /**
     * Port names come from each spec's wire name for its direction and types from its signal type,
     * in the order of the config lists.
     */
    @Override
    public ComponentSchema schema(ComponentConfig config) {
        BusConfig bus = config(config);
        List<com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef> inputs = new ArrayList<>();
        List<com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef> outputs = new ArrayList<>();
        bus.enabledInputs().forEach(spec -> inputs.add(com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef.input(spec.wireName(PortDirection.INPUT), spec.signalType())));
        bus.enabledOutputs().forEach(spec -> outputs.add(com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef.output(spec.wireName(PortDirection.OUTPUT), spec.signalType())));
        return ComponentSchema.of(inputs, outputs);
    }

    @Override
    public ComponentConfig defaultConfig() {
        return new BusConfig(null, List.of(), List.of());
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return new BusMemory();
    }

    /**
     * Each output is declared with an empty dependency set, since its value comes from plants
     * rather than from the bus's own inputs.
     */
    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        BusConfig bus = config(config);
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        bus.enabledOutputs().forEach(spec -> dependencies.put(spec.wireName(PortDirection.OUTPUT), Set.of()));
        return new ComponentSemantics(true, true, true, ComponentSemantics.allDomains(), dependencies);
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        BusConfig bus = config(config);
        // Without an owner the resolver returns no targets, so every output carries its default
        // value.
        CimulinkExecutionOwner owner = ctx.owner().orElse(null);
        for (BusPortSpec spec : bus.enabledOutputs()) {
            List<PlantRecord> matches = BodyBusResolver.readTargets(ctx.services(), owner, bus.scope(), spec, ctx.domain());
            SignalValue value = spec.signalType().defaultValue();
            for (PlantRecord match : matches) {
                SignalValue candidate = ctx.services().readPlantOutput(ctx.domain(), match.endpointId(), spec.plantPortName());
                if (spec.signalType().accepts(candidate)) {
                    value = candidate;
                }
            }
            out.write(new OutputPort(spec.wireName(PortDirection.OUTPUT)), value);
        }
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        BusConfig bus = config(config);
        BusMemory busMemory = BusComponent.memory(memory);
        CimulinkExecutionOwner owner = ctx.owner().orElse(null);
        for (BusPortSpec spec : bus.enabledInputs()) {
            List<PlantRecord> matches = BodyBusResolver.writeTargets(ctx.services(), owner, bus.scope(), spec, ctx.domain());
            if (matches.isEmpty()) {
                continue;
            }
            SignalValue value = in.read(new InputPort(spec.wireName(PortDirection.INPUT)));
            for (PlantRecord match : matches) {
                SignalValue previous = busMemory.lastWritten(spec, match.endpointId()).orElse(null);
                // Only push to a plant when the input changed since the last write to that plant,
                // so a plant that starts matching later gets the current value.
                if (Objects.equals(previous, value)) {
                    continue;
                }
                ctx.services().writePlantInput(ctx.domain(), match.endpointId(), spec.plantPortName(), value, ctx.tick());
                // The value is recorded only after the write returns, so if writePlantInput
                // throws, the next step sees no match in memory and tries again.
                busMemory.rememberWritten(spec, match.endpointId(), value);
            }
        }
    }

    private static BusConfig config(ComponentConfig config) {
        // Falls back to the same empty bus that defaultConfig returns, so a mismatched config
        // yields no ports instead of an error.
        return config instanceof BusConfig bus ? bus : new BusConfig(null, List.of(), List.of());
    }

    private static BusMemory memory(ComponentMemory memory) {
        if (memory instanceof BusMemory busMemory) {
            return busMemory;
        }
        // createMemory always returns a BusMemory, so this is reached only when a memory object
        // from elsewhere is passed in.
        throw new IllegalArgumentException("Expected BusMemory, got " + memory.getClass().getSimpleName());
    }
}
