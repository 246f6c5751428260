/*
 * Holds the flip-flop settings and their codec. Each field is optional when serialized and
 * defaults to D mode, every-tick clocking and a false initial value.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record FlipFlopConfig(FlipFlopMode mode, ClockMode clockMode, boolean initialValue) implements ComponentConfig {

    public static final Codec<FlipFlopConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            FlipFlopMode.CODEC.optionalFieldOf("mode", FlipFlopMode.D).forGetter(FlipFlopConfig::mode),
            ClockMode.CODEC.optionalFieldOf("clock_mode", ClockMode.EVERY_TICK).forGetter(FlipFlopConfig::clockMode),
            Codec.BOOL.optionalFieldOf("initial_value", false).forGetter(FlipFlopConfig::initialValue)
    ).apply(instance, FlipFlopConfig::new));

    /**
     * Null enums are replaced with the same defaults the codec uses, so the component never has to
     * handle a null mode or clock mode.
     */
    public FlipFlopConfig {
        mode = mode == null ? FlipFlopMode.D : mode;
        clockMode = clockMode == null ? ClockMode.EVERY_TICK : clockMode;
    }
}
