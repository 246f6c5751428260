/*
 * Names the anti-windup choices and stores each as its lowercase constant name through a plain
 * string codec. Decoding never fails: null, blank or unknown text becomes CLAMP, and encoding a
 * null mode writes "clamp".
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum PidAntiWindupMode {
	NONE,
	CLAMP,
	CONDITIONAL;
	
	public static final Codec<PidAntiWindupMode> CODEC = Codec.STRING.xmap(
			PidAntiWindupMode::parse,
			mode -> (mode == null ? CLAMP : mode).name().toLowerCase(Locale.ROOT)
	);
	
	private static PidAntiWindupMode parse(String encoded) {
		if (encoded == null || encoded.isBlank()) return CLAMP;
		String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
		try {
			return PidAntiWindupMode.valueOf(normalized);
		} catch (IllegalArgumentException ignored) {
			return CLAMP;
		}
	}
}
