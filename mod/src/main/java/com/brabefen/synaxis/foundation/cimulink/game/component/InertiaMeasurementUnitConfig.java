/*
 * Holds the IMU's only option, which decides whether velocities and angular velocity are rotated
 * into the body frame; the codec reads it from "transform_to_local" and defaults to false,
 * matching DEFAULT.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record InertiaMeasurementUnitConfig(boolean transformToLocal) implements ComponentConfig {
    public static final InertiaMeasurementUnitConfig DEFAULT = new InertiaMeasurementUnitConfig(false);
    public static final Codec<InertiaMeasurementUnitConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("transform_to_local", false).forGetter(InertiaMeasurementUnitConfig::transformToLocal)
    ).apply(instance, InertiaMeasurementUnitConfig::new));
}
