// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: a plain replacement written from this program's callers.
package net.minecraft.world.item.crafting;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** A recipe input slot: accepts stacks of some items, or of the items in a tag. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(stack -> false);

    private final Predicate<ItemStack> accepts;

    private Ingredient(Predicate<ItemStack> accepts) {
        this.accepts = accepts;
    }

    public static Ingredient of(ItemLike... items) {
        Set<Item> set = Stream.of(items).map(ItemLike::asItem).collect(Collectors.toSet());
        return new Ingredient(stack -> set.contains(stack.getItem()));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(stack -> stack.is(tag));
    }

    /** False for null or empty stacks. */
    @Override
    public boolean test(ItemStack stack) {
        return stack != null && !stack.isEmpty() && accepts.test(stack);
    }
}
