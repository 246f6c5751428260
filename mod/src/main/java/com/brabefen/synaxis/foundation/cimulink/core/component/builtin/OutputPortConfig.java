/*
 * Holds only the GenericSignalMode of an output port, which signalType turns into the SignalType
 * of its input. A missing "type" key in the codec and a null mode both resolve to REAL, the same
 * as DEFAULT, so a config never carries a null mode.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;

public record OutputPortConfig(GenericSignalMode signalMode) implements ComponentConfig {
	
	public static final OutputPortConfig DEFAULT = new OutputPortConfig(GenericSignalMode.REAL);
	
	public static final Codec<OutputPortConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
					GenericSignalMode.CODEC.optionalFieldOf("type", GenericSignalMode.REAL).forGetter(OutputPortConfig::signalMode)
			).apply(instance, OutputPortConfig::new));
	
	public OutputPortConfig {
		signalMode = signalMode == null ? GenericSignalMode.REAL : signalMode;
	}
	
	public SignalType signalType() {
		return signalMode.signalType();
	}
}
