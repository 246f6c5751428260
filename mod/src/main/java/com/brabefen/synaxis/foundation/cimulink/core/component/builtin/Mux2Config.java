/*
 * Holds the signal mode of a two-way selector and its codec, stored as "signal_mode"; a missing
 * field and a null constructor argument both give REAL.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record Mux2Config(GenericSignalMode signalMode) implements ComponentConfig {
    public static final Codec<Mux2Config> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GenericSignalMode.CODEC.optionalFieldOf("signal_mode", GenericSignalMode.REAL).forGetter(Mux2Config::signalMode)
    ).apply(instance, Mux2Config::new));

    public Mux2Config {
        signalMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
    }
}
