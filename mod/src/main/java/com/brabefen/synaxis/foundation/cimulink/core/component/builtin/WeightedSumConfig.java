/*
 * Holds a weighted-sum component's settings (signal mode, input count and per-input weights) and
 * serializes them with a Mojang DataFixerUpper codec. Decoding fills absent fields with defaults.
 * The compact constructor then normalizes every instance, whether decoded or built directly, by
 * passing the count and weights through BoundedFamilySupport with this class's bounds.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

import java.util.List;

public record WeightedSumConfig(
        WeightedSignalMode signalMode,
        int inputCount,
        List<Double> weights
) implements ComponentConfig {

    public static final int MIN_INPUTS = 1;
    public static final int MAX_INPUTS = 6;
    private static final double DEFAULT_WEIGHT = 1.0;

    /**
     * When a field is absent, the codec uses REAL for signal_mode, MIN_INPUTS (1) for input_count
     * and a two-entry list of 1.0 for weights.
     */
    public static final Codec<WeightedSumConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            WeightedSignalMode.CODEC.optionalFieldOf("signal_mode", WeightedSignalMode.REAL).forGetter(WeightedSumConfig::signalMode),
            Codec.INT.optionalFieldOf("input_count", MIN_INPUTS).forGetter(WeightedSumConfig::inputCount),
            Codec.DOUBLE.listOf().optionalFieldOf("weights", List.of(DEFAULT_WEIGHT, DEFAULT_WEIGHT))
                    .forGetter(WeightedSumConfig::weights)
    ).apply(instance, WeightedSumConfig::new));

    public WeightedSumConfig {
        // A null mode falls back to REAL, the same default the codec uses, so signalType() can
        // call signalMode without a null check.
        signalMode = signalMode == null ? WeightedSignalMode.REAL : signalMode;
        inputCount = BoundedFamilySupport.clampInputCount(inputCount, MIN_INPUTS, MAX_INPUTS);
        weights = BoundedFamilySupport.sanitizeWeights(weights, MAX_INPUTS, DEFAULT_WEIGHT);
    }

    public SignalType signalType() {
        return signalMode.signalType();
    }

    /**
     * Reads the sanitized list directly, so an index past its end throws as List.get does.
     */
    public double weight(int index) {
        return weights.get(index);
    }
}
