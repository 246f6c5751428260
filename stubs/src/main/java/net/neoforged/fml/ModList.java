// Stand-in for FML's net.neoforged.fml.ModList: a plain replacement written from this program's callers.
package net.neoforged.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.loading.LoadingModList;

/**
 * The mods present in this game: every mod the loader built, plus every id on the loading list
 * (which includes the ids the start names).
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId) || LoadingModList.get().getModFileById(modId) != null;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Called by the loader for each mod it builds. */
    public void add(ModContainer container) {
        containers.putIfAbsent(container.getModId(), container);
        LoadingModList.get().add(container.getModId());
    }

    public List<ModContainer> containers() {
        return List.copyOf(containers.values());
    }
}
