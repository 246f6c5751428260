/*
 * Holds the starting bit for the flip-flop memory, read from the optional "initial_value" field,
 * which is false when absent.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record DFlipFlopConfig(boolean initialValue) implements ComponentConfig {

    public static final Codec<DFlipFlopConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("initial_value", false).forGetter(DFlipFlopConfig::initialValue)
    ).apply(instance, DFlipFlopConfig::new));
}
