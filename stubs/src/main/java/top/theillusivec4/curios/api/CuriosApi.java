// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi: a plain replacement written from this program's callers.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.Item;

import top.theillusivec4.curios.api.type.capability.ICurioItem;

/** Curio behaviours registered for items. A later registration for the same item replaces the earlier one. */
public final class CuriosApi {
    private static final Map<Item, ICurioItem> CURIOS = new LinkedHashMap<>();

    private CuriosApi() {
    }

    public static synchronized void registerCurio(Item item, ICurioItem curio) {
        CURIOS.put(item, curio);
    }

    public static synchronized Optional<ICurioItem> getCurio(Item item) {
        return Optional.ofNullable(CURIOS.get(item));
    }

    public static synchronized Map<Item, ICurioItem> getRegisteredCurios() {
        return Map.copyOf(CURIOS);
    }
}
