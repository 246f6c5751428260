/*
 * Keeps one process-wide bindings profile and persists it as pretty-printed JSON at
 * synaxis/control_chair_bindings.json under the config directory. Until load() runs, the profile
 * holds defaults. Replacing or resetting the profile writes the file immediately.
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
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("synaxis").resolve("control_chair_bindings.json");

    /**
     * Volatile so that a profile swapped in here is seen by other threads. Edits made on the
     * returned profile are not written until save() runs.
     */
    private static volatile ControlChairBindingsProfile current = ControlChairBindingsProfile.defaults();

    private ControlChairBindingsStore() {
    }

    /**
     * A missing file, or any read or parse failure including a non-object root, leaves defaults in
     * place and rewrites the file.
     */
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
        } catch (Exception e) {
            Synaxis.LOGGER.warn("Failed to load control chair bindings, resetting to defaults", e);
            current = ControlChairBindingsProfile.defaults();
            save();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(current.toJson()));
        } catch (IOException e) {
            Synaxis.LOGGER.warn("Failed to save control chair bindings", e);
        }
    }

    public static ControlChairBindingsProfile current() {
        return current;
    }

    public static void replace(ControlChairBindingsProfile profile) {
        // Copies so that later changes to the caller's profile stay out of the store.
        current = profile.copy();
        save();
    }

    public static void resetToDefaults() {
        current = ControlChairBindingsProfile.defaults();
        save();
    }
}
