// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A recipe input slot: accepts stacks of some items, or of the items in a tag. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(Set.of(), null);

    /** {"item": id} or {"tag": id}; only an ingredient of one item or of a tag is written. */
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Ingredient, T>> decode(DynamicOps<T> ops, T input) {
            // Only one map is read. A list of alternatives, which Minecraft accepts, is refused,
            // and a map with both keys takes the item.
            return ops.getMapEntries(input).flatMap(entries -> {
                if (entries.containsKey("item")) {
                    return BuiltInRegistries.ITEM.byNameCodec().parse(ops, entries.get("item")).map(item -> of(item));
                }
                if (entries.containsKey("tag")) {
                    return ResourceLocation.CODEC.parse(ops, entries.get("tag")).map(id -> of(TagKey.create(Registries.ITEM, id)));
                }
                return DataResult.<Ingredient>error(() -> "An ingredient needs an item or a tag: " + input);
            }).map(ingredient -> Pair.of(ingredient, input));
        }

        @Override
        public <T> DataResult<T> encode(Ingredient input, DynamicOps<T> ops, T prefix) {
            if (input.tag != null) {
                return ops.mergeToMap(prefix, ops.createString("tag"), ops.createString(input.tag.location().toString()));
            }
            if (input.items.size() == 1) {
                return BuiltInRegistries.ITEM.byNameCodec().encodeStart(ops, input.items.iterator().next())
                        .flatMap(id -> ops.mergeToMap(prefix, ops.createString("item"), id));
            }
            // Minecraft writes an ingredient of several items as a list instead of failing.
            return DataResult.error(() -> "Only an ingredient of one item or of a tag can be written");
        }
    };

    private final Set<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(Set<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Stream.of(items).map(ItemLike::asItem).collect(Collectors.toSet()), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(Set.of(), tag);
    }

    /** False for null or empty stacks. */
    @Override
    public boolean test(ItemStack stack) {
        // EMPTY rejects an empty stack here; in Minecraft an empty ingredient matches empty
        // stacks.
        return stack != null && !stack.isEmpty() && (tag != null ? stack.is(tag) : items.contains(stack.getItem()));
    }
}
