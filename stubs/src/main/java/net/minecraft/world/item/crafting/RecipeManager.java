// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/** The recipes of a level, by id, in the order they were added. */
public class RecipeManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    public void add(RecipeHolder<?> holder) {
        byId.put(holder.id(), holder);
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        byId.clear();
        for (RecipeHolder<?> holder : holders) {
            add(holder);
        }
    }

    /**
     * Makes the recipes of the data packs in the folder this manager's recipes: each file
     * {@code <pack>/data/<namespace>/recipe/<path>.json} is the recipe {@code namespace:path}, read
     * through the codec of the serializer its "type" names. A file that can't be read, or whose type
     * is not registered, or that its codec refuses, is logged and left out.
     */
    public void load(Path dataPacks) {
        List<RecipeHolder<?>> loaded = new ArrayList<>();
        // Packs come in folder-name order and must be plain folders; Minecraft orders packs by
        // their priority and also reads zipped packs.
        for (Path pack : list(dataPacks)) {
            for (Path namespace : list(pack.resolve("data"))) {
                Path recipes = namespace.resolve("recipe");
                if (!Files.isDirectory(recipes)) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(recipes)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                        String path = recipes.relativize(file).toString().replace('\\', '/');
                        ResourceLocation id = ResourceLocation.tryBuild(namespace.getFileName().toString(), path.substring(0, path.length() - 5));
                        if (id == null) {
                            LOGGER.error("Recipe file {} has no valid id", file);
                            continue;
                        }
                        read(id, file).ifPresent(loaded::add);
                    }
                } catch (IOException e) {
                    LOGGER.error("Could not list the recipes in {}", recipes, e);
                }
            }
        }
        replaceRecipes(loaded);
        LOGGER.info("Loaded {} recipes", loaded.size());
    }

    private static Optional<RecipeHolder<?>> read(ResourceLocation id, Path file) {
        try {
            JsonElement json = JsonParser.parseString(Files.readString(file));
            ResourceLocation type = json.isJsonObject() && json.getAsJsonObject().has("type")
                    ? ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString()) : null;
            RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
            if (serializer == null) {
                LOGGER.error("Recipe {} has no registered type: {}", id, type);
                return Optional.empty();
            }
            // No neoforge:conditions key is checked before parsing, while NeoForge skips a recipe
            // whose conditions fail.
            DataResult<? extends Recipe<?>> recipe = serializer.codec().codec().parse(JsonOps.INSTANCE, json);
            if (recipe.isError()) {
                LOGGER.error("Recipe {} could not be read: {}", id, recipe.errorMessage().orElse(""));
                return Optional.empty();
            }
            return Optional.of(new RecipeHolder<>(id, recipe.result().orElseThrow()));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Recipe {} could not be read from {}", id, file, e);
            return Optional.empty();
        }
    }

    private static List<Path> list(Path folder) {
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(folder)) {
            return entries.filter(Files::isDirectory).sorted().toList();
        } catch (IOException e) {
            LOGGER.error("Could not list {}", folder, e);
            return List.of();
        }
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return List.copyOf(byId.values());
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        // A new mutable list; Minecraft returns an unmodifiable copy.
        List<RecipeHolder<T>> result = new ArrayList<>();
        for (RecipeHolder<?> holder : byId.values()) {
            if (holder.value().getType() == type) {
                result.add((RecipeHolder<T>) holder);
            }
        }
        return result;
    }
}
