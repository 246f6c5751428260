/*
 * Holds which VectorAdapterMode an adapter uses; the codec falls back to COMPOSE_VEC3 for a
 * missing "mode" field and the constructor does the same for null.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record VectorAdapterConfig(
        VectorAdapterMode mode
) implements ComponentConfig {

    /**
     * Shared instance, equal to what a missing or null mode produces.
     */
    public static final VectorAdapterConfig DEFAULT = new VectorAdapterConfig(VectorAdapterMode.COMPOSE_VEC3);

    public static final Codec<VectorAdapterConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            VectorAdapterMode.CODEC.optionalFieldOf("mode", VectorAdapterMode.COMPOSE_VEC3).forGetter(VectorAdapterConfig::mode)
    ).apply(instance, VectorAdapterConfig::new));

    public VectorAdapterConfig {
        mode = mode == null ? VectorAdapterMode.COMPOSE_VEC3 : mode;
    }
}
