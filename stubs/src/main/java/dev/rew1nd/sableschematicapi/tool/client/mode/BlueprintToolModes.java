// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolModes: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.tool.client.mode;

import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputContext;
import dev.rew1nd.sableschematicapi.tool.client.input.BlueprintToolInputResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** The blueprint tool's modes by id, and which one is selected (the first registered until another is picked). */
public final class BlueprintToolModes {
    private static final Map<ResourceLocation, BlueprintToolMode> MODES = new LinkedHashMap<>();
    private static ResourceLocation selected;

    private BlueprintToolModes() {
    }

    public static synchronized void register(BlueprintToolMode mode) {
        MODES.put(mode.id(), mode);
        if (selected == null) {
            selected = mode.id();
        }
    }

    public static synchronized Optional<BlueprintToolMode> get(ResourceLocation id) {
        return Optional.ofNullable(MODES.get(id));
    }

    public static synchronized List<BlueprintToolMode> all() {
        return List.copyOf(MODES.values());
    }

    public static synchronized boolean select(ResourceLocation id) {
        if (!MODES.containsKey(id)) {
            return false;
        }
        selected = id;
        return true;
    }

    @Nullable
    public static synchronized BlueprintToolMode selected() {
        return selected == null ? null : MODES.get(selected);
    }

    /** Passes the press to the selected mode. */
    public static BlueprintToolInputResult handleInput(BlueprintToolInputContext context) {
        BlueprintToolMode mode = selected();
        return mode == null ? BlueprintToolInputResult.PASS : mode.handleInput(context);
    }
}
