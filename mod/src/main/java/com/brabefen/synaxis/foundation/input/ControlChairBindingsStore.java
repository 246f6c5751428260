/*
 * Keeps the active control chair bindings profile in memory and persists it as pretty-printed JSON
 * in a synaxis folder under the config directory. load replaces the in-memory profile from disk;
 * when the file is missing or unreadable, it falls back to defaults and rewrites the file. replace
 * and resetToDefaults update the profile and then save straight away. The field is volatile so
 * threads that call current() see the latest assigned profile.
 */
package com.brabefen.synaxis.foundation.input;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brabefen.synaxis.Synaxis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

public final class ControlChairBindingsStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("synaxis")
            .resolve("control_chair_bindings.json");

    /**
     * Holds defaults until load runs, so current() returns a usable profile before any file is
     * read.
     */
    private static volatile ControlChairBindingsProfile current = ControlChairBindingsProfile.defaults();

    private ControlChairBindingsStore() {
    }

    public static void load() {
        if (!Files.exists(FILE)) {
            current = ControlChairBindingsProfile.defaults();
            save();
            return;
        }

        try {
            String content = Files.readString(FILE);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            current = ControlChairBindingsProfile.fromJson(json);
        } catch (Exception exception) {
            Synaxis.LOGGER.warn("Failed to load control chair bindings, resetting to defaults", exception);
            current = ControlChairBindingsProfile.defaults();
            save();
        }
    }

    public static void reloadFromDisk() {
        load();
    }

    public static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(current.toJson()));
        } catch (IOException exception) {
            Synaxis.LOGGER.warn("Failed to save control chair bindings", exception);
        }
    }

    public static ControlChairBindingsProfile current() {
        return current;
    }

    public static void replace(ControlChairBindingsProfile profile) {
        // Stores the result of copy() and not the caller's instance, then writes it to disk.
        current = profile.copy();
        save();
    }

    public static void resetToDefaults() {
        current = ControlChairBindingsProfile.defaults();
        save();
    }
}
