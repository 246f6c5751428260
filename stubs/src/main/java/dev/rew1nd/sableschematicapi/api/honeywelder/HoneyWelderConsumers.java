// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderConsumers: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The server-side honey welder consumers by id. */
public final class HoneyWelderConsumers {
    private static final Map<ResourceLocation, HoneyWelderConsumer> CONSUMERS = new LinkedHashMap<>();

    private HoneyWelderConsumers() {
    }

    public static synchronized void register(HoneyWelderConsumer consumer) {
        CONSUMERS.put(consumer.id(), consumer);
    }

    public static synchronized Optional<HoneyWelderConsumer> get(ResourceLocation id) {
        return Optional.ofNullable(CONSUMERS.get(id));
    }

    public static synchronized List<HoneyWelderConsumer> all() {
        return List.copyOf(CONSUMERS.values());
    }
}
