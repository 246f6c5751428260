/*
 * Keeps a static table that gives each component type a codec and a fallback supplier, and uses it
 * to turn component configs into NBT compound tags and back. The static block registers the
 * built-in types. register is public, so other code may add types later or replace an entry.
 * encode runs the registered codec, using the fallback for a null config and wrapping any result
 * that is not a compound under "value". decode reverses this and returns the fallback when the tag
 * is empty or does not parse. Types with no entry save as an empty compound and load as
 * EmptyComponentConfig. Nested circuit configs use a hand-written codec that hands the work to
 * CimulinkCircuitNbt.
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
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Component;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.Mux2Config;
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
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitComponent;
import com.brabefen.synaxis.foundation.cimulink.game.component.InertiaMeasurementUnitConfig;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class ComponentConfigCodecs {
    /**
     * Insertion-ordered; a second registration for the same type overwrites the first.
     */
    private static final Map<ComponentTypeId, Entry<?>> ENTRIES = new LinkedHashMap<>();

    static {
        // The fallback suppliers run on every lookup. Some build a new config each time through
        // the component's defaultConfig(), while others hand back a shared constant.
        register(ConstantComponent.ID, ConstantConfig.CODEC, () -> ConstantConfig.DEFAULT);
        register(RealConstantComponent.ID, RealConstantConfig.CODEC, () -> new RealConstantConfig(0.0));
        register(BoolConstantComponent.ID, BoolConstantConfig.CODEC, () -> new BoolConstantConfig(false));
        // The cast assumes defaultConfig() returns this config class; a mismatch would only show
        // as a ClassCastException when the fallback is first used.
        register(WeightedSumComponent.ID, WeightedSumConfig.CODEC, () -> (WeightedSumConfig) new WeightedSumComponent().defaultConfig());
        register(FunctionDispatchComponent.ID, FunctionDispatchConfig.CODEC, () -> (FunctionDispatchConfig) new FunctionDispatchComponent().defaultConfig());
        register(RealComparatorComponent.ID, RealComparatorConfig.CODEC, () -> new RealComparatorConfig(null, 0.0));
        register(FlexibleBooleanComponent.ID, FlexibleBooleanConfig.CODEC, () -> (FlexibleBooleanConfig) new FlexibleBooleanComponent().defaultConfig());
        register(DFlipFlopComponent.ID, DFlipFlopConfig.CODEC, () -> new DFlipFlopConfig(false));
        register(FlipFlopComponent.ID, FlipFlopConfig.CODEC, () -> (FlipFlopConfig) new FlipFlopComponent().defaultConfig());
        register(ShifterComponent.ID, ShifterConfig.CODEC, () -> (ShifterConfig) new ShifterComponent().defaultConfig());
        register(Mux2Component.ID, Mux2Config.CODEC, () -> (Mux2Config) new Mux2Component().defaultConfig());
        register(VectorAdapterComponent.ID, VectorAdapterConfig.CODEC, () -> VectorAdapterConfig.DEFAULT);
        // Types without settings still get an entry, so canPersist reports them as persistable.
        registerEmpty(ComposeVec3Component.ID);
        registerEmpty(SplitVec3Component.ID);
        register(InertiaMeasurementUnitComponent.ID, InertiaMeasurementUnitConfig.CODEC, () -> InertiaMeasurementUnitConfig.DEFAULT);
        registerEmpty(RealInputPortComponent.ID);
        registerEmpty(RealOutputPortComponent.ID);
        register(PlantProxyComponent.ID, PlantProxyConfig.CODEC, () -> PlantProxyConfig.empty());
        // The fallback for a nested circuit holds a null definition.
        register(CircuitComponentType.DEFAULT_ID, circuitComponentCodec(), () -> new CircuitComponentConfig(null));
    }

    private ComponentConfigCodecs() {
    }

    /**
     * A null argument throws. The shared type parameter makes the codec and the fallback produce
     * the same config class.
     */
    public static <T extends ComponentConfig> void register(ComponentTypeId type, Codec<T> codec, Supplier<T> fallback) {
        if (type == null || codec == null || fallback == null) {
            throw new IllegalArgumentException("Component config codec entries cannot be null");
        }
        ENTRIES.put(type, new Entry<>(codec, fallback));
    }

    public static void registerEmpty(ComponentTypeId type) {
        // Codec.unit decodes to INSTANCE whatever the input, and its encoding carries no data.
        register(type, Codec.unit(EmptyComponentConfig.INSTANCE), () -> EmptyComponentConfig.INSTANCE);
    }

    /**
     * True only when an entry exists; it does not show that a given config will encode.
     */
    public static boolean canPersist(ComponentTypeId type) {
        return ENTRIES.containsKey(type);
    }

    /**
     * An unregistered type yields the shared empty config, not null.
     */
    public static ComponentConfig defaultConfig(ComponentTypeId type) {
        Entry<?> entry = ENTRIES.get(type);
        return entry == null ? EmptyComponentConfig.INSTANCE : entry.fallback().get();
    }

    public static CompoundTag encode(ComponentTypeId type, ComponentConfig config) {
        // The cast lets any ComponentConfig reach the codec, so the caller must pair the type with
        // a config of that type's class.
        @SuppressWarnings("unchecked")
        Entry<ComponentConfig> entry = (Entry<ComponentConfig>) ENTRIES.get(type);
        if (entry == null) {
            // With no codec, only a null config or the empty instance can be saved, as an empty
            // compound; any other config throws.
            if (config == null || config == EmptyComponentConfig.INSTANCE) {
                return new CompoundTag();
            }
            throw new IllegalArgumentException("No component config codec registered for " + type);
        }
        // A null config is saved as the type's default.
        ComponentConfig actual = config == null ? entry.fallback().get() : config;
        return encodeUnchecked(entry, actual);
    }

    public static ComponentConfig decode(ComponentTypeId type, CompoundTag tag) {
        Entry<?> entry = ENTRIES.get(type);
        if (entry == null) {
            return EmptyComponentConfig.INSTANCE;
        }
        // An empty tag is also what encode writes for unregistered or data-free types, so it maps
        // back to the default.
        if (tag == null || tag.isEmpty()) {
            return entry.fallback().get();
        }
        // Parse errors are discarded and the default takes their place, so a corrupt tag loads as
        // defaults rather than failing.
        return decodeUnchecked(entry, tag).orElseGet(() -> entry.fallback().get());
    }

    private static CompoundTag encodeUnchecked(Entry<ComponentConfig> entry, ComponentConfig config) {
        // result() drops any error, so a failed encode yields an empty compound instead of an
        // exception.
        var encoded = entry.codec().encodeStart(NbtOps.INSTANCE, config).result();
        Tag tag = encoded.orElseGet(CompoundTag::new);
        // A codec that encodes to a scalar or a list, for example a bare number, gets wrapped as a
        // compound with a "value" key, because callers store compounds.
        return tag instanceof CompoundTag compound ? compound : wrapTag(tag);
    }

    private static <T extends ComponentConfig> Optional<ComponentConfig> decodeUnchecked(Entry<T> entry, CompoundTag tag) {
        // The tag is parsed as-is first, so codecs whose format is a compound decode directly.
        var parsed = entry.codec().parse(NbtOps.INSTANCE, tag).result();
        // A non-compound value saved by encodeUnchecked sits alone under "value".
        if (parsed.isEmpty() && tag.size() == 1 && tag.contains("value")) {
            // This runs only after the first parse fails, so a codec whose own format is a
            // one-field "value" compound still decodes on the first attempt.
            parsed = entry.codec().parse(NbtOps.INSTANCE, tag.get("value")).result();
        }
        // The identity map only widens Optional<T> to Optional<ComponentConfig>.
        return parsed.map(value -> value);
    }

    private static CompoundTag wrapTag(Tag tag) {
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("value", tag);
        return wrapper;
    }

    /**
     * Decoding always succeeds: input that is not a compound becomes an empty compound before it
     * reaches definitionFromTag. Encoding also always succeeds and ignores the prefix.
     */
    private static Codec<CircuitComponentConfig> circuitComponentCodec() {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<CircuitComponentConfig, T>> decode(DynamicOps<T> ops, T input) {
                Dynamic<T> dynamic = new Dynamic<>(ops, input);
                // The input is converted to NBT first, so this codec also accepts data from
                // non-NBT DynamicOps.
                Tag converted = dynamic.convert(NbtOps.INSTANCE).getValue();
                CompoundTag tag = converted instanceof CompoundTag compound ? compound : new CompoundTag();
                // The whole input is returned as the leftover value of the pair.
                return DataResult.success(Pair.of(new CircuitComponentConfig(CimulinkCircuitNbt.definitionFromTag(tag)), input));
            }

            @Override
            public <T> DataResult<T> encode(CircuitComponentConfig input, DynamicOps<T> ops, T prefix) {
                // A null config is passed on as a null definition.
                CompoundTag tag = CimulinkCircuitNbt.definitionToTag(input == null ? null : input.definition());
                // The tag is converted into the caller's ops; the prefix argument is not used.
                return DataResult.success(new Dynamic<>(NbtOps.INSTANCE, tag).convert(ops).getValue());
            }
        };
    }

    /**
     * Pairs a codec with the fallback for the same config class.
     */
    private record Entry<T extends ComponentConfig>(Codec<T> codec, Supplier<T> fallback) {
    }
}
