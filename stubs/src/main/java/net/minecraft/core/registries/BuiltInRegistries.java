// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: a plain replacement written from this program's callers.
package net.minecraft.core.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.registries.GameRegistries;

/**
 * The game's registries. Each is the one the loader fills for its key (shared with DeferredRegister),
 * so what the mods register can be looked up here.
 */
public final class BuiltInRegistries {
    /**
     * These fields are typed as a plain Registry; in Minecraft BLOCK and ITEM are
     * DefaultedRegistry instances that fall back to air for an unknown id.
     */
    public static final Registry<Block> BLOCK = GameRegistries.get(Registries.BLOCK);
    public static final Registry<Item> ITEM = GameRegistries.get(Registries.ITEM);
    public static final Registry<Fluid> FLUID = GameRegistries.get(Registries.FLUID);
    public static final Registry<EntityType<?>> ENTITY_TYPE = GameRegistries.get(Registries.ENTITY_TYPE);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = GameRegistries.get(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = GameRegistries.get(Registries.MENU);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = GameRegistries.get(Registries.RECIPE_TYPE);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = GameRegistries.get(Registries.RECIPE_SERIALIZER);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = GameRegistries.get(Registries.CREATIVE_MODE_TAB);
    public static final Registry<Attribute> ATTRIBUTE = GameRegistries.get(Registries.ATTRIBUTE);
    public static final Registry<SoundEvent> SOUND_EVENT = GameRegistries.get(Registries.SOUND_EVENT);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = GameRegistries.get(Registries.DATA_COMPONENT_TYPE);

    private static final RegistryAccess.Frozen ACCESS = new RegistryAccess.Frozen() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) GameRegistries.find(key));
        }

        @Override
        public Stream<Registry<?>> registries() {
            return GameRegistries.keys().stream().<Registry<?>>map(GameRegistries::find).filter(Objects::nonNull);
        }

        @Override
        public RegistryAccess.Frozen freeze() {
            return this;
        }
    };

    private BuiltInRegistries() {
    }

    /** Every game registry (as the loader knows them at the time of each look-up) as a RegistryAccess. */
    public static RegistryAccess.Frozen asRegistryAccess() {
        return ACCESS;
    }
}
