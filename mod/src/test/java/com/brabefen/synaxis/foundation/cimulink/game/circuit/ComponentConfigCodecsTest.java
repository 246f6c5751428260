/*
 * Checks that component configs survive encoding to an NBT compound tag and decoding back. Every
 * check goes through roundTrip, which encodes and then decodes under one type id. One test walks
 * every type in the core registry with its default config, another covers chosen non-default
 * builtin configs, and the last covers a nested circuit config with its graph layout. Each test
 * passes only if the decoded config equals the original, so a field the codec drops or changes
 * fails it.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.LinkDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeDef;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.NodeId;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.PortRef;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.*;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponentConfig;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.Test;

class ComponentConfigCodecsTest {
    /**
     * Encodes and decodes under the same type id, then hands the result back for the caller to
     * compare.
     */
    private static ComponentConfig roundTrip(ComponentTypeId type, ComponentConfig config) {
        CompoundTag tag = ComponentConfigCodecs.encode(type, config);
        return ComponentConfigCodecs.decode(type, tag);
    }

    @Test
    void everyRegisteredComponentTypeStoresItsDefaultConfig() {
        for (ComponentType type : CoreComponentTypes.createRegistry().types()) {
            // canPersist is checked first, so a type without a codec fails with a message naming
            // that type instead of failing somewhere inside encode.
            assertTrue(ComponentConfigCodecs.canPersist(type.id()), () -> "no codec for " + type.id());
            ComponentConfig config = type.defaultConfig();
            ComponentConfig decoded = roundTrip(type.id(), config);
            // Comparing the three stored fields as one list reports all three side by side when
            // any of them differs.
            if (config instanceof LuacuitComponentConfig luacuit) {
                // Only source, budget and schema are stored; the program is recompiled on decode.
                LuacuitComponentConfig back = (LuacuitComponentConfig) decoded;
                assertEquals(List.of(luacuit.source(), luacuit.budget(), luacuit.schema()), List.of(back.source(), back.budget(), back.schema()));
                continue;
            }
            assertEquals(config, decoded, () -> "default config of " + type.id());
        }
    }

    @Test
    void nonDefaultBuiltinConfigsComeBackEqual() {
        // The entries set several fields at once, including negative numbers, lists, odd counts
        // and varied enum members, so each listed field passes through its codec.
        Map<ComponentTypeId, ComponentConfig> configs = Map.ofEntries(
                Map.entry(ConstantComponent.ID, ConstantConfig.quaternion(0.0, 0.6, 0.0, 0.8)),
                Map.entry(BoolConstantComponent.ID, new BoolConstantConfig(true)),
                Map.entry(WeightedSumComponent.ID, new WeightedSumConfig(WeightedSignalMode.VEC3, 3, List.of(0.5, -2.0, 4.0))),
                Map.entry(FunctionDispatchComponent.ID, new FunctionDispatchConfig(FunctionKind.V_SIGNED_ANGLE, 3)),
                Map.entry(LowPassFilterComponent.ID, new LowPassFilterConfig(0.7, -2.0)),
                Map.entry(RealComparatorComponent.ID, new RealComparatorConfig(ComparisonMode.LESS_OR_EQUAL, 0.01)),
                Map.entry(LogicGateComponent.ID, new LogicGateConfig(LogicGateMode.XOR)),
                Map.entry(FlexibleBooleanComponent.ID, new FlexibleBooleanConfig(4, BooleanReduceMode.OR, List.of(true, false, true), true)),
                Map.entry(DFlipFlopComponent.ID, new DFlipFlopConfig(true)),
                Map.entry(FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.T, ClockMode.RISING_EDGE, true)),
                Map.entry(ShifterComponent.ID, new ShifterConfig(GenericSignalMode.QUATERNION, 5, ClockMode.RISING_EDGE)),
                Map.entry(Mux2Component.ID, new Mux2Config(GenericSignalMode.BOOLEAN)),
                Map.entry(VectorAdapterComponent.ID, new VectorAdapterConfig(VectorAdapterMode.SPLIT_QUATERNION)),
                Map.entry(InputPortComponent.ID, InputPortConfig.vec3(1.0, -2.0, 3.5)),
                Map.entry(OutputPortComponent.ID, new OutputPortConfig(GenericSignalMode.VEC3)));
        // The iteration order of Map.ofEntries is unspecified, so the failure message names the
        // type that failed.
        configs.forEach((type, config) -> assertEquals(config, roundTrip(type, config), () -> "config of " + type));
    }

    @Test
    void aNestedCircuitKeepsItsPortsNodesLinksConfigsAndLayout() {
        NodeId ff = new NodeId("ff");
        // The inner definition has one public input with an explicit default and one without, a
        // single flip-flop node, and three links, so every part of a nested definition is encoded.
        CircuitDefinition inner = new CircuitDefinition(
                List.of(PortDef.input("d", SignalType.BOOLEAN, new SignalValue.Bool(true)), PortDef.input("clk", SignalType.BOOLEAN)),
                List.of(PortDef.output("q", SignalType.BOOLEAN)),
                List.of(new NodeDef(ff, FlipFlopComponent.ID, new FlipFlopConfig(FlipFlopMode.T, ClockMode.RISING_EDGE, true))),
                List.of(new LinkDef(PortRef.publicInput("d"), PortRef.of(ff, "value")),
                        new LinkDef(PortRef.publicInput("clk"), PortRef.of(ff, "clk")),
                        new LinkDef(PortRef.of(ff, "out"), PortRef.publicOutput("q"))));
        // The layout stores one node position and one route with two bend points, keyed
        // "ff:out:q", which joins the node, its port and the public output with colons.
        GraphLayout layout = new GraphLayout(
                Map.of(ff, new GraphLayout.Position(12.0, -4.5)),
                Map.of("ff:out:q", List.of(new GraphLayout.Position(30.0, -4.5), new GraphLayout.Position(30.0, 20.0))));
        CircuitComponentConfig config = new CircuitComponentConfig(inner, layout);

        // Nested circuit configs are encoded under the default circuit type id.
        assertEquals(config, roundTrip(CircuitComponentType.DEFAULT_ID, config));
    }

}
