/*
 * Each constant's constructor turns its name into the id c6c:<name>. It then adds a serializer
 * that wraps the given factory, and a simple recipe type, to the nested deferred registers.
 * register() attaches both registers to the mod bus and adds the spout behaviour. getSerializer
 * and getType resolve their suppliers lazily, so they only work after registration has run.
 */
package org.pribevo.pr.Content.Compact.Create;

import com.simibubi.create.api.behaviour.spouting.BlockSpoutingBehaviour;
import com.simibubi.create.content.processing.recipe.StandardProcessingRecipe;
import com.simibubi.create.foundation.recipe.IRecipeTypeInfo;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.pribevo.pr.C6C;

/**
 * The mod's Create recipe kinds, built like Create's own: each registers a serializer and a
 * recipe type under c6c:<name>.
 */
public enum RecipeTypes implements IRecipeTypeInfo {
    WATERING(WateringRecipe::new);

    private final ResourceLocation id;
    private final Supplier<RecipeSerializer<?>> serializerObject;
    private final Supplier<RecipeType<?>> typeObject;

    RecipeTypes(StandardProcessingRecipe.Factory<?> factory) {
        // For example, WATERING becomes "watering" and then c6c:watering. Locale.ROOT keeps the
        // lowercasing independent of the system locale.
        String name = name().toLowerCase(Locale.ROOT);
        id = C6C.id(name);
        serializerObject = Registers.SERIALIZERS.register(name, () -> new StandardProcessingRecipe.Serializer<>(factory));
        // The type lambda captures id, which is set two lines above, so the recipe type shares the
        // serializer's name.
        typeObject = Registers.TYPES.register(name, () -> RecipeType.simple(id));
    }

    /**
     * Also hands the spout its watering behaviour, which looks up WATERING recipes for the block
     * below.
     */
    public static void register(IEventBus modEventBus) {
        Registers.SERIALIZERS.register(modEventBus);
        Registers.TYPES.register(modEventBus);
        // This registers the spout behaviour in Create's own behaviour registry under
        // c6c:watering, separately from the recipe registers.
        BlockSpoutingBehaviour.register(C6C.id("watering"), WateringBehaviour.INSTANCE);
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends RecipeSerializer<?>> T getSerializer() {
        // The cast is unchecked. If a caller asks for the wrong serializer type, the failure shows
        // up as a ClassCastException where the result is used.
        return (T) serializerObject.get();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <I extends RecipeInput, R extends Recipe<I>> RecipeType<R> getType() {
        return (RecipeType<R>) typeObject.get();
    }

    /**
     * The registers sit in a nested class because enum constants are built before the enum's own
     * static fields are set. The nested class is initialized on first access, which happens inside
     * the WATERING constructor, so its registers already exist at that point.
     */
    private static class Registers {
        private static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS = DeferredRegister.create(Registries.RECIPE_SERIALIZER, C6C.MODID);
        private static final DeferredRegister<RecipeType<?>> TYPES = DeferredRegister.create(Registries.RECIPE_TYPE, C6C.MODID);
    }
}
