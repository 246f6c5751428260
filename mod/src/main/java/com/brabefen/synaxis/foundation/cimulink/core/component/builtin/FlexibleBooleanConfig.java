/*
 * Settings for the flexible boolean gate: the input count, the reduction mode, per-input invert
 * flags and an output invert flag, all optional in the codec. The compact constructor clamps the
 * count, defaults the mode to AND and fixes the flag list's size.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

import java.util.List;

public record FlexibleBooleanConfig(
        int inputCount,
        BooleanReduceMode reduceMode,
        List<Boolean> inputInvert,
        boolean outputInvert
) implements ComponentConfig {

    public static final int MIN_INPUTS = 2;
    public static final int MAX_INPUTS = 6;

    public static final Codec<FlexibleBooleanConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("input_count", 2).forGetter(FlexibleBooleanConfig::inputCount),
            BooleanReduceMode.CODEC.optionalFieldOf("reduce_mode", BooleanReduceMode.AND).forGetter(FlexibleBooleanConfig::reduceMode),
            Codec.BOOL.listOf().optionalFieldOf("input_invert", List.of(false, false)).forGetter(FlexibleBooleanConfig::inputInvert),
            Codec.BOOL.optionalFieldOf("output_invert", false).forGetter(FlexibleBooleanConfig::outputInvert)
    ).apply(instance, FlexibleBooleanConfig::new));

    public FlexibleBooleanConfig {
        // A decoded input_count of 10 becomes 6, and 0 becomes 2.
        inputCount = BoundedFamilySupport.clampInputCount(inputCount, MIN_INPUTS, MAX_INPUTS);
        reduceMode = reduceMode == null ? BooleanReduceMode.AND : reduceMode;
        // The flag list is sized to MAX_INPUTS rather than inputCount, so flags for unused inputs
        // are kept. For example, [true] becomes [true, false, false, false, false, false].
        inputInvert = BoundedFamilySupport.sanitizeFlags(inputInvert, MAX_INPUTS, false);
    }

    /**
     * Reads the sanitized six-entry list, so any index from 0 to 5 works, and indexes outside that
     * range throw.
     */
    public boolean inputInvert(int index) {
        return inputInvert.get(index);
    }
}
