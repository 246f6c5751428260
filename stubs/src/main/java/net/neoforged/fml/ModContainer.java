// Stand-in for FML's net.neoforged.fml.ModContainer: a plain replacement written from this program's callers.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * One loaded mod: its id, its own event bus and its configs.
 */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /** The mod's own bus, which carries its lifecycle and registry events. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, modId + "-" + type.extension() + ".toml");
    }

    /**
     * Tracks the config. COMMON and STARTUP configs (and CLIENT ones on a client) are read at once
     * from the config folder; SERVER configs are read when a server starts.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ModConfig config = new ModConfig(type, spec, modId, fileName);
        configs.add(config);
        ConfigTracker.INSTANCE.track(config);
        boolean loadNow = type == ModConfig.Type.COMMON
                || type == ModConfig.Type.STARTUP
                || (type == ModConfig.Type.CLIENT && FMLEnvironment.dist == Dist.CLIENT);
        if (loadNow) {
            ConfigTracker.load(config, ConfigTracker.defaultDir(type));
        }
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
