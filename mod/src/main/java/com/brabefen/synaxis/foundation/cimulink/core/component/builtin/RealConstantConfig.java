/*
 * Holds the single double a real-constant component is configured with, plus a codec that stores
 * it under "value" and reads a missing field as 0.0.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record RealConstantConfig(double value) implements ComponentConfig {
    public static final Codec<RealConstantConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.DOUBLE.optionalFieldOf("value", 0.0D).forGetter(RealConstantConfig::value)
    ).apply(instance, RealConstantConfig::new));
}
