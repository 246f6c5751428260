/*
 * Persisted settings of a bus component: its scope and the port specs enabled as inputs and
 * outputs, with a Codec for serialization. The scope is encoded as its lower-case enum name, and
 * missing fields decode to SELF_CLUSTER and empty lists. The compact constructor normalizes every
 * instance, including those built by the codec: a null scope becomes SELF_CLUSTER, and each list
 * drops nulls and duplicate human names and becomes immutable.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public record BusConfig(
        BusScope scope,
        List<BusPortSpec> enabledInputs,
        List<BusPortSpec> enabledOutputs
) implements ComponentConfig {
    /**
     * For example SELF_BODY encodes as "self_body", while decoding also accepts forms like
     * "self-body" or "SELF_BODY" through parseScope.
     */
    public static final Codec<BusConfig> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.xmap(BusConfig::parseScope, scope -> scope.name().toLowerCase(java.util.Locale.ROOT))
                    .optionalFieldOf("scope", BusScope.SELF_CLUSTER)
                    .forGetter(BusConfig::scope),
            BusPortSpec.CODEC.listOf()
                    .optionalFieldOf("enabled_inputs", List.of())
                    .forGetter(BusConfig::enabledInputs),
            BusPortSpec.CODEC.listOf()
                    .optionalFieldOf("enabled_outputs", List.of())
                    .forGetter(BusConfig::enabledOutputs)
    ).apply(instance, BusConfig::new));

    public BusConfig {
        scope = scope == null ? BusScope.SELF_CLUSTER : scope;
        enabledInputs = dedupe(enabledInputs);
        enabledOutputs = dedupe(enabledOutputs);
    }

    /**
     * Specs count as duplicates when their normalized human names match; the first one is kept,
     * and insertion order is preserved.
     */
    private static List<BusPortSpec> dedupe(List<BusPortSpec> specs) {
        if (specs == null || specs.isEmpty()) {
            return List.of();
        }
        Map<String, BusPortSpec> unique = new LinkedHashMap<>();
        for (BusPortSpec spec : specs) {
            if (spec == null) {
                continue;
            }
            unique.putIfAbsent(BusPortSpec.normalizeHumanName(spec.humanName()), spec);
        }
        return List.copyOf(unique.values());
    }

    private static BusScope parseScope(String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return BusScope.SELF_CLUSTER;
        }
        // A name that matches no BusScope constant makes valueOf throw IllegalArgumentException.
        return BusScope.valueOf(encoded.trim().replace('-', '_').toUpperCase(java.util.Locale.ROOT));
    }
}
