// Stand-in for FML's net.neoforged.fml.loading.LoadingModList: a plain replacement written from this program's callers.
package net.neoforged.fml.loading;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

/**
 * The mods found before any is built. It holds the mods the loader was given plus those named in
 * the system property "fml.extraMods" (comma separated), so it can be read while mods are being
 * constructed.
 */
public final class LoadingModList {
    public static final String EXTRA_MODS_PROPERTY = "fml.extraMods";

    private static final LoadingModList INSTANCE = new LoadingModList();

    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList() {
        String extra = System.getProperty(EXTRA_MODS_PROPERTY, "");
        Arrays.stream(extra.split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .forEach(this::add);
    }

    public static LoadingModList get() {
        return INSTANCE;
    }

    /** Adds a mod id to the list (the loader does this for each mod it is given). */
    public synchronized void add(String modId) {
        files.computeIfAbsent(modId, ModFileInfo::new);
    }

    /** The mod's file, or null when no such mod is present. */
    public synchronized ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public synchronized List<String> modIds() {
        return List.copyOf(files.keySet());
    }
}
