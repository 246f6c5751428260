// Stand-in for Registrate's data output (files written by its providers): a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;

/** Writes what the providers collected as resource-pack / data-pack JSON files under a root folder. */
public final class RegistrateDataWriter {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private RegistrateDataWriter() {
    }

    /** assets/modid/lang/en_us.json */
    public static void writeLang(Path root, String modid, RegistrateLangProvider lang) {
        JsonObject json = new JsonObject();
        lang.getEntries().forEach(json::addProperty);
        write(root.resolve("assets").resolve(modid).resolve("lang").resolve("en_us.json"), json);
    }

    /** assets/modid/models/item/name.json, each with its parent. */
    public static void writeItemModels(Path root, String modid, RegistrateItemModelProvider models) {
        models.getModels().forEach((name, parent) -> {
            JsonObject json = new JsonObject();
            json.addProperty("parent", parent.toString());
            write(root.resolve("assets").resolve(modid).resolve("models").resolve("item").resolve(name + ".json"), json);
        });
    }

    /** data/namespace/tags/folder/path.json with the member ids. */
    public static void writeTags(Path root, String folder, RegistrateTagsProvider tags) {
        for (Map.Entry<ResourceLocation, Set<ResourceLocation>> entry : tags.getTags().entrySet()) {
            JsonObject json = new JsonObject();
            json.addProperty("replace", false);
            JsonArray values = new JsonArray();
            entry.getValue().forEach(id -> values.add(id.toString()));
            json.add("values", values);
            ResourceLocation tag = entry.getKey();
            write(root.resolve("data").resolve(tag.getNamespace()).resolve("tags").resolve(folder)
                    .resolve(tag.getPath() + ".json"), json);
        }
    }

    /** assets/modid/blockstates/name.json: one variant per block state, keyed "prop=value,...". */
    public static void writeBlockstates(Path root, String modid, RegistrateBlockstateProvider blockstates) {
        for (Map.Entry<Block, RegistrateBlockstateProvider.VariantBuilder> entry : blockstates.getVariantBuilders().entrySet()) {
            Block block = entry.getKey();
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (id == null) {
                continue;
            }
            JsonObject variants = new JsonObject();
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ConfiguredModel[] models = entry.getValue().modelsFor(state);
                if (models.length == 0) {
                    continue;
                }
                variants.add(variantKey(state), models.length == 1
                        ? modelJson(blockstates, models[0])
                        : modelArray(blockstates, models));
            }
            JsonObject json = new JsonObject();
            json.add("variants", variants);
            write(root.resolve("assets").resolve(id.getNamespace()).resolve("blockstates").resolve(id.getPath() + ".json"), json);
        }
    }

    /** Writes every provider a data generation run filled. */
    public static void writeAll(Path root, String modid, Map<ProviderType<?>, RegistrateProvider> providers) {
        providers.forEach((type, provider) -> {
            if (provider instanceof RegistrateLangProvider lang) {
                writeLang(root, modid, lang);
            } else if (provider instanceof RegistrateItemModelProvider models) {
                writeItemModels(root, modid, models);
            } else if (provider instanceof RegistrateBlockstateProvider blockstates) {
                writeBlockstates(root, modid, blockstates);
            } else if (provider instanceof RegistrateTagsProvider tags) {
                String folder = type == ProviderType.ITEM_TAGS ? "item" : type == ProviderType.ENTITY_TAGS ? "entity_type" : "block";
                writeTags(root, folder, tags);
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String variantKey(BlockState state) {
        List<Property<?>> properties = new java.util.ArrayList<>(state.getProperties());
        properties.sort(Comparator.comparing(Property::getName));
        StringBuilder key = new StringBuilder();
        for (Property property : properties) {
            if (key.length() > 0) {
                key.append(',');
            }
            key.append(property.getName()).append('=').append(property.getName(state.getValue(property)));
        }
        return key.toString();
    }

    private static JsonObject modelJson(RegistrateBlockstateProvider provider, ConfiguredModel model) {
        JsonObject json = new JsonObject();
        ResourceLocation location = provider.models().locationOf(model.model);
        json.addProperty("model", String.valueOf(location));
        if (model.rotationX != 0) {
            json.addProperty("x", model.rotationX);
        }
        if (model.rotationY != 0) {
            json.addProperty("y", model.rotationY);
        }
        if (model.uvLock) {
            json.addProperty("uvlock", true);
        }
        if (model.weight != 1) {
            json.addProperty("weight", model.weight);
        }
        return json;
    }

    private static JsonArray modelArray(RegistrateBlockstateProvider provider, ConfiguredModel[] models) {
        JsonArray array = new JsonArray();
        for (ConfiguredModel model : models) {
            array.add(modelJson(provider, model));
        }
        return array;
    }

    private static void write(Path file, JsonElement json) {
        try {
            Files.createDirectories(file.getParent());
            // This writes each file straight to disk on every call, unlike a vanilla data
            // provider, which saves through a CachedOutput and leaves a file alone when its hash
            // has not changed.
            Files.writeString(file, GSON.toJson(json) + "\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }
}
