/*
 * Settings for the shifter, with a codec whose missing fields fall back to REAL, delay 0 and
 * EVERY_TICK, and a constructor that applies the same fallbacks to null fields.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record ShifterConfig(
        GenericSignalMode signalMode,
        int delay,
        ClockMode clockMode
) implements ComponentConfig {

    public static final int MIN_DELAY = 0;
    public static final int MAX_DELAY = 64;

    public static final Codec<ShifterConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            GenericSignalMode.CODEC.optionalFieldOf("signal_mode", GenericSignalMode.REAL).forGetter(ShifterConfig::signalMode),
            Codec.INT.optionalFieldOf("delay", 0).forGetter(ShifterConfig::delay),
            ClockMode.CODEC.optionalFieldOf("clock_mode", ClockMode.EVERY_TICK).forGetter(ShifterConfig::clockMode)
    ).apply(instance, ShifterConfig::new));

    public ShifterConfig {
        signalMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
        // Clamps the delay into 0..64, including values decoded by the codec, so 100 becomes 64
        // and -5 becomes 0; this also bounds the queue that ShifterMemory allocates.
        delay = Math.max(MIN_DELAY, Math.min(MAX_DELAY, delay));
        clockMode = clockMode == null ? ClockMode.EVERY_TICK : clockMode;
    }
}
