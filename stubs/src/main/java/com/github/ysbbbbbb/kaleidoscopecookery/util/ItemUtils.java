// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.util.ItemUtils: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.util;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Item helpers. */
public final class ItemUtils {
    private ItemUtils() {
    }

    /** What is left of the item once used up (a bowl, a bottle ...), or air. */
    public static Item getContainerItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return Items.AIR;
        }
        Item remainder = stack.getItem().getCraftingRemainingItem();
        return remainder == null ? Items.AIR : remainder;
    }

    /** Gives the stack to the entity: into a player's inventory, else dropped at its feet. */
    public static void getItemToLivingEntity(LivingEntity entity, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        if (entity instanceof Player player && player.getInventory().add(stack)) {
            return;
        }
        entity.level().addFreshEntity(new ItemEntity(entity.level(), entity.getX(), entity.getY(), entity.getZ(), stack));
    }
}
