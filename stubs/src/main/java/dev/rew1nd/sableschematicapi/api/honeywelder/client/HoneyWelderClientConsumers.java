// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumers: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder.client;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The client-side honey welder consumers by id. */
public final class HoneyWelderClientConsumers {
    private static final Map<ResourceLocation, HoneyWelderClientConsumer> CONSUMERS = new LinkedHashMap<>();

    private HoneyWelderClientConsumers() {
    }

    public static synchronized void register(HoneyWelderClientConsumer consumer) {
        CONSUMERS.put(consumer.id(), consumer);
    }

    public static synchronized Optional<HoneyWelderClientConsumer> get(ResourceLocation id) {
        return Optional.ofNullable(CONSUMERS.get(id));
    }

    public static synchronized List<HoneyWelderClientConsumer> all() {
        return List.copyOf(CONSUMERS.values());
    }
}
