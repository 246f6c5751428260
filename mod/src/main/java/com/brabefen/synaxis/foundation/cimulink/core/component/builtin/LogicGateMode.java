/*
 * Lists the gate functions, each with the name it is stored under and how many inputs it reads.
 * The codec maps those lowercase names through StringRepresentable, while parse accepts looser
 * text and falls back to AND.
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum LogicGateMode implements StringRepresentable {
	
	AND("and", 2),
	OR("or", 2),
	NOT("not", 1),
	XOR("xor", 2);
	
	public static final Codec<LogicGateMode> CODEC = StringRepresentable.fromEnum(LogicGateMode::values);
	
	private final String serializedName;
	private final int inputCount;
	
	LogicGateMode(String serializedName, int inputCount) {
		this.serializedName = serializedName;
		this.inputCount = inputCount;
	}
	
	@Override
	public String getSerializedName() {
		return serializedName;
	}
	
	public int inputCount() {
		return inputCount;
	}
	
	/**
	 * NOT reads only left; right is ignored.
	 */
	public boolean evaluate(boolean left, boolean right) {
		return switch (this) {
			case AND -> left && right;
			case OR -> left || right;
			case NOT -> !left;
			case XOR -> left ^ right;
		};
	}
	
	public static LogicGateMode parse(String encoded) {
		if (encoded == null || encoded.isBlank()) return AND;
		// Trimming, turning hyphens and spaces into underscores and upper-casing lets text like "
		// xor " or "Xor" match the constant name; unknown text such as "nand" returns AND.
		String normalized = encoded.trim().replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
		try {
			return LogicGateMode.valueOf(normalized);
		} catch (IllegalArgumentException ignored) {
			return AND;
		}
	}
}
