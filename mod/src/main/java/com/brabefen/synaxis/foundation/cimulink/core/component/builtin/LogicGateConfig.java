/*
 * Wraps the LogicGateMode of a gate. A missing "mode" key in the codec and a null mode passed to
 * the constructor both resolve to AND, which is also DEFAULT, so a config never carries a null
 * mode.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record LogicGateConfig(LogicGateMode mode) implements ComponentConfig {
	
	public static final LogicGateConfig DEFAULT = new LogicGateConfig(LogicGateMode.AND);
	
	public static final Codec<LogicGateConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
					LogicGateMode.CODEC.optionalFieldOf("mode", LogicGateMode.AND).forGetter(LogicGateConfig::mode)
			).apply(instance, LogicGateConfig::new));
	
	public LogicGateConfig {
		mode = mode == null ? LogicGateMode.AND : mode;
	}
	
}
