/*
 * Holds a comparator's mode and equality tolerance, encoded as the fields "mode" and "epsilon".
 */
package com.brabefen.synaxis.foundation.cimulink.core.component.builtin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

public record RealComparatorConfig(ComparisonMode mode, double epsilon) implements ComponentConfig {
    public static final Codec<RealComparatorConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ComparisonMode.CODEC.optionalFieldOf("mode", ComparisonMode.GREATER_THAN).forGetter(RealComparatorConfig::mode),
            Codec.DOUBLE.optionalFieldOf("epsilon", 0.0).forGetter(RealComparatorConfig::epsilon)
    ).apply(instance, RealComparatorConfig::new));

    public RealComparatorConfig {
        mode = mode == null ? ComparisonMode.GREATER_THAN : mode;
        // Clamping turns a negative tolerance such as -0.5 into 0.0, which makes the equality
        // modes exact. A missing epsilon field also decodes to 0.0, and a missing mode gives
        // GREATER_THAN.
        epsilon = Math.max(0.0, epsilon);
    }
}
