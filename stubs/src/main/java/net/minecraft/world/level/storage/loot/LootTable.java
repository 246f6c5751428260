// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable: a plain replacement written from this program's callers.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

/** A loot table: here a list of rolls, each making stacks from a context. */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Function<LootContext, List<ItemStack>>> rolls;

    public LootTable(List<Function<LootContext, List<ItemStack>>> rolls) {
        this.rolls = List.copyOf(rolls);
    }

    public List<ItemStack> getRandomItems(LootContext context) {
        List<ItemStack> result = new ArrayList<>();
        for (Function<LootContext, List<ItemStack>> roll : rolls) {
            result.addAll(roll.apply(context));
        }
        return result;
    }
}
