/*
 * Holds which function kind a dispatch component runs and how many inputs it has. The codec
 * defaults to PRODUCT with two inputs.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record FunctionDispatchConfig(FunctionKind kind, int inputCount) implements ComponentConfig {

    public static final int MIN_INPUTS = 1;
    public static final int MAX_INPUTS = 6;

    public static final Codec<FunctionDispatchConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FunctionKind.CODEC.optionalFieldOf("kind", FunctionKind.PRODUCT).forGetter(FunctionDispatchConfig::kind),
            Codec.INT.optionalFieldOf("input_count", 2).forGetter(FunctionDispatchConfig::inputCount)
    ).apply(instance, FunctionDispatchConfig::new));

    public FunctionDispatchConfig {
        kind = kind == null ? FunctionKind.PRODUCT : kind;
        inputCount = BoundedFamilySupport.clampInputCount(inputCount, MIN_INPUTS, MAX_INPUTS);
        inputCount = kind.resolveInputCount(inputCount);
    }
}
