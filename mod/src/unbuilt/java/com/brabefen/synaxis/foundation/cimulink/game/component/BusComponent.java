/*
 * Defines a circuit component that links wires to plant ports on the owner's body or cluster, as a
 * BusConfig describes. schema turns each enabled input and output spec into a wire port. evaluate
 * pulls plant output values onto the component's outputs through BodyBusResolver.readTargets. step
 * pushes the component's input values to plants found by writeTargets. BusMemory records the last
 * value sent to each plant for each spec, so an unchanged value is not sent again. Any config that
 * is not a BusConfig is treated as an empty one, so it gives no ports and does nothing.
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

    @Override
    public ComponentSchema schema(ComponentConfig config) {
        BusConfig bus = config(config);
        List<PortDef> inputs = new ArrayList<>();
        List<PortDef> outputs = new ArrayList<>();
        bus.enabledInputs().forEach(spec -> inputs.add(PortDef.input(spec.wireName(PortDirection.INPUT), spec.signalType())));
        bus.enabledOutputs().forEach(spec -> outputs.add(PortDef.output(spec.wireName(PortDirection.OUTPUT), spec.signalType())));
        return ComponentSchema.of(inputs, outputs);
    }

    @Override
    public ComponentConfig defaultConfig() {
        // The default has no owner, a null scope and no ports. With no owner, the resolver finds
        // no targets.
        return new BusConfig(null, null, List.of(), List.of());
    }

    @Override
    public ComponentMemory createMemory(ComponentConfig config) {
        return new BusMemory();
    }

    @Override
    public ComponentSemantics semantics(ComponentConfig config) {
        BusConfig bus = config(config);
        Map<String, Set<String>> dependencies = new LinkedHashMap<>();
        // Each output maps to an empty dependency set, because its value comes from plants and not
        // from any input port of this component.
        bus.enabledOutputs().forEach(spec -> dependencies.put(spec.wireName(PortDirection.OUTPUT), Set.of()));
        return new ComponentSemantics(
            true,
            true,
            true,
            ComponentSemantics.allDomains(),
            dependencies
        );
    }

    @Override
    public void evaluate(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        BusConfig bus = config(config);
        for (BusPortSpec spec : bus.enabledOutputs()) {
            List<PlantRecord> matches = BodyBusResolver.readTargets(ctx.services(), bus.ownerEndpointId(), bus.scope(), spec, ctx.domain());
            // The signal type's default is kept when no plant matches or no candidate is accepted.
            SignalValue value = spec.signalType().defaultValue();
            // When several plants match, the last accepted candidate in list order wins. For
            // example, if plants A and B both return accepted values, B's value is written.
            for (PlantRecord match : matches) {
                SignalValue candidate = ctx.services().readPlantOutput(ctx.domain(), match.endpointId(), spec.plantPortName());
                if (spec.signalType().accepts(candidate)) {
                    value = candidate;
                }
            }
            // The output is written on every evaluation, so it falls back to the default once its
            // plants disappear.
            out.write(new OutputPort(spec.wireName(PortDirection.OUTPUT)), value);
        }
    }

    @Override
    public void step(EvalContext ctx, ComponentConfig config, ComponentMemory memory, SignalReader in, SignalWriter out) {
        BusConfig bus = config(config);
        // The memory is expected to be the BusMemory that createMemory built. Any other type
        // throws.
        BusMemory busMemory = memory(memory);
        for (BusPortSpec spec : bus.enabledInputs()) {
            List<PlantRecord> matches = BodyBusResolver.writeTargets(ctx.services(), bus.ownerEndpointId(), bus.scope(), spec, ctx.domain());
            // Specs with no writable target skip reading the input altogether.
            if (matches.isEmpty()) {
                continue;
            }

            // The input is read once per spec, and the same value goes to every matching plant.
            SignalValue value = in.read(new InputPort(spec.wireName(PortDirection.INPUT)));
            for (PlantRecord match : matches) {
                SignalValue previous = busMemory.lastWritten(spec, match.endpointId()).orElse(null);
                // Only push to a plant when the input value changed since the last write to that plant
                if (Objects.equals(previous, value)) {
                    continue;
                }
                ctx.services().writePlantInput(ctx.domain(), match.endpointId(), spec.plantPortName(), value, ctx.tick());
                // The value is recorded only after the write call returns, so it becomes the
                // baseline that the next step compares against.
                busMemory.rememberWritten(spec, match.endpointId(), value);
            }
        }
    }

    private static BusConfig config(ComponentConfig config) {
        return config instanceof BusConfig bus ? bus : new BusConfig(null, null, List.of(), List.of());
    }

    private static BusMemory memory(ComponentMemory memory) {
        if (memory instanceof BusMemory busMemory) {
            return busMemory;
        }
        throw new IllegalArgumentException("Expected BusMemory, got " + memory.getClass().getSimpleName());
    }
}
