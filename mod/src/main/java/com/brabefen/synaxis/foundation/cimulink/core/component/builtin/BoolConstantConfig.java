/*
 * Holds a single boolean setting and a codec that reads it from the optional "value" field, so a
 * serialized form without that field decodes as false.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record BoolConstantConfig(boolean value) implements ComponentConfig {

    public static final Codec<BoolConstantConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("value", false).forGetter(BoolConstantConfig::value)
    ).apply(instance, BoolConstantConfig::new));
}
