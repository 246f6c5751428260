/*
 * Keeps a static registry that maps each block entity type to a plant port provider, and uses it
 * to build plant ports for block entities. register must run for a type before tryCreate can
 * return a port for entities of that type.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class PlantPortProviders {

    /**
     * Holds one provider per type, so registering the same type again replaces the earlier
     * provider; all callers share this static map.
     */
    private static final Map<BlockEntityType<?>, PlantPortProvider> PROVIDERS = new LinkedHashMap<>();

    private PlantPortProviders() {}

    public static void register(BlockEntityType<?> type, PlantPortProvider provider) {
        // A null type or provider is ignored silently instead of throwing.
        if (type == null || provider == null) {
            return;
        }
        PROVIDERS.put(type, provider);
    }

    public static Optional<PlantPort> tryCreate(BlockEntity be,
                                                EndpointId endpointId,
                                                String givenName) {
        // Returns empty for a null block entity or id, or when no provider is registered for the
        // entity's type; givenName may be null and is passed to the provider unchanged.
        if (be == null || endpointId == null) {
            return Optional.empty();
        }
        PlantPortProvider provider = PROVIDERS.get(be.getType());
        return provider != null ? provider.create(be, endpointId, givenName) : Optional.empty();
    }
}
