// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** The block mappers per block entity type, in registration order. */
public final class SableBlueprintMapperRegistry {
    private static final Map<BlockEntityType<?>, List<SableBlueprintBlockMapper>> MAPPERS = new LinkedHashMap<>();

    private SableBlueprintMapperRegistry() {
    }

    public static synchronized void register(BlockEntityType<?> type, SableBlueprintBlockMapper mapper) {
        List<SableBlueprintBlockMapper> list = MAPPERS.computeIfAbsent(type, t -> new ArrayList<>());
        if (!list.contains(mapper)) {
            list.add(mapper);
        }
    }

    public static synchronized List<SableBlueprintBlockMapper> get(BlockEntityType<?> type) {
        List<SableBlueprintBlockMapper> list = MAPPERS.get(type);
        return list == null ? List.of() : List.copyOf(list);
    }
}
