// Stand-in for NeoForge's registry bookkeeping: a plain replacement written from this program's callers.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/**
 * The registries that the loader fills through RegisterEvent, by registry key. A registry that
 * nobody handed in is made (empty) on first use, so entries always have a place to go.
 */
public final class GameRegistries {
    private static final Map<ResourceKey<? extends Registry<?>>, Registry<?>> REGISTRIES = new LinkedHashMap<>();

    private GameRegistries() {
    }

    /** The registry for this key, made empty when none is known yet. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> Registry<T> get(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }

    /** Makes this registry the one filled for its key. */
    public static synchronized void add(Registry<?> registry) {
        REGISTRIES.put(registry.key(), registry);
    }

    /** Every known registry. */
    public static synchronized List<Registry<?>> all() {
        List<Registry<?>> registries = new ArrayList<>();
        for (ResourceKey<? extends Registry<?>> key : keys()) {
            registries.add(REGISTRIES.get(key));
        }
        return registries;
    }

    /** A view of every known registry as the game's registry access. */
    public static RegistryAccess registryAccess() {
        return new RegistryAccess.ImmutableRegistryAccess(all());
    }

    /** The registry for this key, or null when none is known. */
    public static synchronized Registry<?> find(ResourceKey<?> key) {
        return REGISTRIES.get(key);
    }

    /**
     * Every known registry key in the order RegisterEvent is posted: blocks first, then items,
     * then the rest in the order they became known.
     */
    public static synchronized List<ResourceKey<? extends Registry<?>>> keys() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(REGISTRIES.keySet());
        keys.sort(Comparator.comparingInt(GameRegistries::rank));
        return keys;
    }

    private static int rank(ResourceKey<?> key) {
        String name = key.location().toString();
        return switch (name) {
            case "minecraft:block" -> 0;
            case "minecraft:item" -> 1;
            default -> 2;
        };
    }
}
