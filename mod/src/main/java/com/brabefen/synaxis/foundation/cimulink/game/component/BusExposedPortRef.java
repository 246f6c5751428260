/*
 * Names one bus port by its spec and direction, and carries a codec that stores both fields.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BusExposedPortRef(
    BusPortSpec spec,
    boolean input
) {

    /**
     * Both fields are required when decoding: spec is a nested BusPortSpec object and input is a
     * boolean.
     */
    public static final Codec<BusExposedPortRef> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        BusPortSpec.CODEC.fieldOf("spec").forGetter(BusExposedPortRef::spec),
        Codec.BOOL.fieldOf("input").forGetter(BusExposedPortRef::input)
    ).apply(instance, BusExposedPortRef::new));

    /**
     * True input gives "IN", false gives "OUT".
     */
    public String directionLabel() {
        return input ? "IN" : "OUT";
    }
}
