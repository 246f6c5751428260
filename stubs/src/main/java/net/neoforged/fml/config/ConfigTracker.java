// Stand-in for FML's config tracking: a plain replacement written from this program's callers.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Keeps every registered config and loads it from its TOML file; a missing file is first written
 * with the defaults of its spec.
 */
public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final Map<ModConfig.Type, List<ModConfig>> configs = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configs.put(type, new ArrayList<>());
        }
    }

    public synchronized void track(ModConfig config) {
        configs.get(config.getType()).add(config);
    }

    public synchronized List<ModConfig> configs(ModConfig.Type type) {
        return List.copyOf(configs.get(type));
    }

    /** Loads every config of this type from files in dir. */
    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            load(config, dir);
        }
    }

    /** Loads one config from its file in dir; when the file is absent, it is written with the defaults first. */
    public static void load(ModConfig config, Path dir) {
        Path file = dir.resolve(config.getFileName());
        CommentedConfig data = TomlFormat.newConfig();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data = TomlFormat.instance().createParser().parse(reader);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Failed to read config file " + file, e);
            }
        } else {
            data = TomlFormat.newConfig(LinkedHashMap::new);
            config.getSpec().writeDefaults(data);
            try {
                Files.createDirectories(file.getParent());
                TomlFormat.instance().createWriter().write(data, file, WritingMode.REPLACE);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Failed to write config file " + file, e);
            }
        }
        config.getSpec().acceptConfig(data);
    }

    /** The folder a config of this type is read from when no other folder is given (SERVER configs: see ServerLifecycleHooks). */
    public static Path defaultDir(ModConfig.Type type) {
        return FMLPaths.CONFIGDIR.get();
    }
}
