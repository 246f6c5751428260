// Stand-in for Registrate's com.tterrag.registrate.providers.RegistrateBlockstateProvider: a plain replacement written from this program's callers.
package com.tterrag.registrate.providers;

import com.tterrag.registrate.AbstractRegistrate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

/**
 * Collects the blockstate definitions of one data generation run: for each block, the function
 * from a state to the models it shows, and the model files that were looked up.
 */
public class RegistrateBlockstateProvider implements RegistrateProvider {
    private final AbstractRegistrate<?> owner;
    private final Models models = new Models();
    private final Map<Block, VariantBuilder> variants = new IdentityHashMap<>();

    public RegistrateBlockstateProvider(AbstractRegistrate<?> owner) {
        this.owner = owner;
    }

    @Override
    public String getName() {
        return "Blockstates for " + owner.getModid();
    }

    public ResourceLocation modLoc(String path) {
        return ResourceLocation.fromNamespaceAndPath(owner.getModid(), path);
    }

    public Models models() {
        return models;
    }

    /** One builder per block; asking twice gives the same builder. */
    public VariantBuilder getVariantBuilder(Block block) {
        return variants.computeIfAbsent(block, VariantBuilder::new);
    }

    public Map<Block, VariantBuilder> getVariantBuilders() {
        return Collections.unmodifiableMap(variants);
    }

    /** Model files by location, as looked up through models(). */
    public static final class Models {
        private final Map<ResourceLocation, ModelFile> files = new LinkedHashMap<>();
        private final Map<ModelFile, ResourceLocation> locations = new IdentityHashMap<>();

        public ModelFile getExistingFile(ResourceLocation location) {
            return files.computeIfAbsent(location, loc -> {
                ModelFile file = new ModelFile() {
                };
                locations.put(file, loc);
                return file;
            });
        }

        public ResourceLocation locationOf(ModelFile file) {
            return locations.get(file);
        }

        public Map<ResourceLocation, ModelFile> getFiles() {
            return Collections.unmodifiableMap(files);
        }
    }

    /** The state-to-models function of one block. */
    public static final class VariantBuilder {
        private final Block block;
        private Function<BlockState, ConfiguredModel[]> mapper;

        private VariantBuilder(Block block) {
            this.block = block;
        }

        public VariantBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
            this.mapper = mapper;
            return this;
        }

        public Block getBlock() {
            return block;
        }

        /** Models shown for one state, or an empty array when no mapper was set. */
        public ConfiguredModel[] modelsFor(BlockState state) {
            return mapper == null ? new ConfiguredModel[0] : mapper.apply(state);
        }
    }
}
