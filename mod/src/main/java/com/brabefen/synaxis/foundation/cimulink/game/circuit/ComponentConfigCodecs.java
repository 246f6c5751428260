/*
 * Maps each component type id to a codec plus a fallback supplier, filled by the static block when
 * the class loads, and turns component configs into NBT compound tags and back. encode and decode
 * look up the entry for a type. Unregistered types become an empty tag or the shared empty config,
 * and any decode that fails yields the type's fallback. A codec result that is not a compound is
 * stored under "value" on encode and looked up there again on decode. The circuit type uses a
 * hand-written codec that keeps the circuit definition and its graph layout together in one
 * compound.
 */
package com.brabefen.synaxis.foundation.cimulink.game.circuit;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.DynamicOps;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.EmptyComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.BoolConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ComposeVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.DFlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.DFlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlexibleBooleanConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FlipFlopConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.FunctionDispatchConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.InputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LogicGateConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.LowPassFilterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.OutputPortConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.PidControllerConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealComparatorConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealConstantConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealInputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.RealOutputPortComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.ShifterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.SplitVec3Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.VectorAdapterConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumComponent;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.WeightedSumConfig;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyComponent;
import com.brabefen.synaxis.foundation.cimulink.game.body.adapter.PlantProxyConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.BusConfig;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitConfig;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitComponentConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ComponentConfigCodecs {
    /**
     * Key inside the circuit definition compound that holds the nested GraphLayout tag.
     */
    private static final String KEY_CIRCUIT_LAYOUT = "layout";

    /**
     * Registry consulted by every lookup. A LinkedHashMap keeps registration order, and
     * registering a type a second time replaces its earlier entry.
     */
    private static final Map<ComponentTypeId, Entry<?>> ENTRIES = new LinkedHashMap<>();

    static {
        // Register config codecs for all known component types
        register(ConstantComponent.ID, ConstantConfig.CODEC, () -> ConstantConfig.DEFAULT);
        // Fallbacks are suppliers that run on every lookup, so some build a fresh instance each
        // time while others hand back a shared constant.
        register(RealConstantComponent.ID, RealConstantConfig.CODEC, () -> new RealConstantConfig(0.0d));
        register(BoolConstantComponent.ID, BoolConstantConfig.CODEC, () -> new BoolConstantConfig(false));
        // These fallbacks build a throwaway component just to read its defaultConfig. The cast
        // assumes that component returns its own config class.
        register(WeightedSumComponent.ID, WeightedSumConfig.CODEC, () -> (WeightedSumConfig) new WeightedSumComponent().defaultConfig());
        register(FunctionDispatchComponent.ID, FunctionDispatchConfig.CODEC, () -> (FunctionDispatchConfig) new FunctionDispatchComponent().defaultConfig());
        register(LowPassFilterComponent.ID, LowPassFilterConfig.CODEC, () -> LowPassFilterConfig.DEFAULT);
        register(PidControllerComponent.ID, PidControllerConfig.CODEC, () -> PidControllerConfig.DEFAULT);
        register(RealComparatorComponent.ID, RealComparatorConfig.CODEC, () -> new RealComparatorConfig(null, 0.0d));
        register(LogicGateComponent.ID, LogicGateConfig.CODEC, () -> LogicGateConfig.DEFAULT);
        register(FlexibleBooleanComponent.ID, FlexibleBooleanConfig.CODEC, () -> (FlexibleBooleanConfig) new FlexibleBooleanComponent().defaultConfig());
        register(DFlipFlopComponent.ID, DFlipFlopConfig.CODEC, () -> new DFlipFlopConfig(false));
        register(FlipFlopComponent.ID, FlipFlopConfig.CODEC, () -> (FlipFlopConfig) new FlipFlopComponent().defaultConfig());
        register(ShifterComponent.ID, ShifterConfig.CODEC, () -> (ShifterConfig) new ShifterComponent().defaultConfig());
        register(Mux2Component.ID, Mux2Config.CODEC, () -> (Mux2Config) new Mux2Component().defaultConfig());
        register(VectorAdapterComponent.ID, VectorAdapterConfig.CODEC, () -> VectorAdapterConfig.DEFAULT);
        // Types with no settings use a unit codec: decoding yields the shared empty instance
        // whatever the input holds.
        registerEmpty(ComposeVec3Component.ID);
        registerEmpty(SplitVec3Component.ID);
        register(InertiaMeasurementUnitComponent.ID, InertiaMeasurementUnitConfig.CODEC, () -> InertiaMeasurementUnitConfig.DEFAULT);
        register(BusComponent.ID, BusConfig.CODEC, () -> (BusConfig) new BusComponent().defaultConfig());
        register(LuacuitComponent.ID, LuacuitComponentConfig.CODEC, LuacuitComponentConfig::embeddedDefault);
        register(InputPortComponent.ID, InputPortConfig.CODEC, () -> InputPortConfig.DEFAULT);
        register(OutputPortComponent.ID, OutputPortConfig.CODEC, () -> OutputPortConfig.DEFAULT);
        registerEmpty(RealInputPortComponent.ID);
        registerEmpty(RealOutputPortComponent.ID);
        register(PlantProxyComponent.ID, PlantProxyConfig.CODEC, PlantProxyConfig::empty);
        // The circuit type uses the custom codec built below, and its fallback carries a null
        // definition.
        register(CircuitComponentType.DEFAULT_ID, circuitComponentCodec(), () -> new CircuitComponentConfig(null));
    }

    private ComponentConfigCodecs() {
    }

    /**
     * Public, so types can also be registered after the static block. A null type, codec or
     * fallback throws, and nothing is stored.
     */
    public static <T extends ComponentConfig> void register(ComponentTypeId type, Codec<T> codec, Supplier<T> fallback) {
        if (type == null || codec == null || fallback == null) {
            throw new IllegalArgumentException("Component config codec entries cannot be null");
        }
        ENTRIES.put(type, new Entry<>(codec, fallback));
    }

    public static void registerEmpty(ComponentTypeId type) {
        // Same as register but with the unit codec, so the type counts as persistable while
        // storing no data.
        register(type, Codec.unit(EmptyComponentConfig.INSTANCE), () -> EmptyComponentConfig.INSTANCE);
    }

    /**
     * True only for types with a registry entry. encode and decode still accept other types but
     * treat them as having no config.
     */
    public static boolean canPersist(ComponentTypeId type) {
        return ENTRIES.containsKey(type);
    }

    /**
     * Unknown types get the shared empty instance. Registered types call their supplier on each
     * request.
     */
    public static ComponentConfig defaultConfig(ComponentTypeId type) {
        Entry<?> entry = ENTRIES.get(type);
        return entry == null ? EmptyComponentConfig.INSTANCE : entry.fallback().get();
    }

    /**
     * For an unregistered type, only a null or empty config is accepted, giving an empty tag. Any
     * other config throws rather than silently losing data.
     */
    public static CompoundTag encode(ComponentTypeId type, ComponentConfig config) {
        Entry<?> entry = ENTRIES.get(type);
        if (entry == null) {
            if (config != null && config != EmptyComponentConfig.INSTANCE) {
                throw new IllegalArgumentException("No component config codec registered for " + type);
            }
            return new CompoundTag();
        }
        // A null config on a registered type stores the fallback instead. For example, a null
        // config for the real constant type stores a config built with 0.0.
        return encodeUnchecked(entry, config == null ? entry.fallback().get() : config);
    }

    /**
     * Never throws for bad data. An unknown type gives the empty config, and a null or empty tag
     * returns the fallback without running the codec. Any parse failure also ends in the fallback,
     * so damaged data resets to defaults.
     */
    public static ComponentConfig decode(ComponentTypeId type, CompoundTag tag) {
        Entry<?> entry = ENTRIES.get(type);
        if (entry == null) {
            return EmptyComponentConfig.INSTANCE;
        }
        if (tag == null || tag.isEmpty()) {
            return entry.fallback().get();
        }
        return decodeUnchecked(entry, tag).orElseGet(() -> entry.fallback().get());
    }

    /**
     * The raw Entry type lets any ComponentConfig reach the codec. The caller must pass the class
     * that entry's codec handles. If encoding fails, the error is dropped and an empty compound is
     * returned. A non-compound result, such as a bare number, is wrapped as a compound with that
     * value under "value".
     */
    private static CompoundTag encodeUnchecked(Entry entry, ComponentConfig config) {
        Optional<Tag> encoded = entry.codec().encodeStart(NbtOps.INSTANCE, config).result();
        Tag tag = encoded.orElseGet(CompoundTag::new);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        CompoundTag compound = new CompoundTag();
        compound.put("value", tag);
        return compound;
    }

    /**
     * The whole tag is parsed first. Only if that fails and a "value" key exists is the nested
     * value parsed, which undoes the wrapping done in encodeUnchecked. A config whose own compound
     * has a "value" field is therefore still read directly when the first parse succeeds.
     */
    private static Optional<ComponentConfig> decodeUnchecked(Entry entry, CompoundTag tag) {
        Optional<ComponentConfig> decoded = entry.codec().parse(NbtOps.INSTANCE, tag).result().map(ComponentConfig.class::cast);
        if (decoded.isEmpty() && tag.contains("value")) {
            return entry.codec().parse(NbtOps.INSTANCE, tag.get("value")).result().map(ComponentConfig.class::cast);
        }
        return decoded;
    }

    private static Codec<CircuitComponentConfig> circuitComponentCodec() {
        // Works with any DynamicOps by converting through NBT, so the same codec can read or write
        // non-NBT formats.
        return new Codec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<Pair<CircuitComponentConfig, T>> decode(DynamicOps<T> ops, T input) {
                Dynamic<T> dynamic = new Dynamic<>(ops, input);
                // Input that is not a compound is treated as an empty compound, so decoding always
                // succeeds. The whole input is returned as the remainder.
                Tag converted = dynamic.convert(NbtOps.INSTANCE).getValue();
                CompoundTag tag = converted instanceof CompoundTag compound ? compound : new CompoundTag();
                // The definition and the layout are read from the same compound. The definition
                // reader sees the "layout" key as well.
                var definition = CimulinkCircuitNbt.definitionFromTag(tag);
                // A missing layout key, or one that is not a compound, gives an empty layout
                // instead of failing.
                GraphLayout layout = tag.contains(KEY_CIRCUIT_LAYOUT, Tag.TAG_COMPOUND)
                        ? GraphLayout.fromTag(tag.getCompound(KEY_CIRCUIT_LAYOUT))
                        : GraphLayout.empty();
                return com.mojang.serialization.DataResult.success(
                        Pair.of(new CircuitComponentConfig(definition, layout), input)
                );
            }

            @Override
            public <T> com.mojang.serialization.DataResult<T> encode(CircuitComponentConfig input, DynamicOps<T> ops, T prefix) {
                // The prefix is ignored and the result replaces it. A null input writes a null
                // definition with an empty layout, and the layout is added after the definition so
                // it sits in the same tag.
                CompoundTag tag = CimulinkCircuitNbt.definitionToTag(input == null ? null : input.definition());
                tag.put(KEY_CIRCUIT_LAYOUT, (input == null ? GraphLayout.empty() : input.layout()).toTag());
                return com.mojang.serialization.DataResult.success(
                        new Dynamic<>(NbtOps.INSTANCE, tag).convert(ops).getValue()
                );
            }
        };
    }

    /**
     * Pairs a type's codec with its fallback. Both share the config type T so the supplier's value
     * can always be encoded.
     */
    private record Entry<T extends ComponentConfig>(Codec<T> codec, Supplier<T> fallback) {
    }
}
