// Stand-in for Minecraft's net.minecraft.world.item.ItemUtils: a plain replacement written from this program's callers.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** Helpers for items that are used over time or turn into another item. */
public final class ItemUtils {
    private ItemUtils() {
    }

    /** Starts using the item in hand (as drinking does) and consumes the click. */
    public static InteractionResultHolder<ItemStack> startUsingInstantly(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    /**
     * Uses up one of emptyStack and gives filledStack: returned when emptyStack ran out, otherwise
     * put in the inventory (or dropped). A creative player keeps emptyStack and gets filledStack
     * only if the inventory has none.
     */
    public static ItemStack createFilledResult(ItemStack emptyStack, Player player, ItemStack filledStack) {
        if (player.isCreative()) {
            if (!player.getInventory().contains(filledStack)) {
                player.getInventory().add(filledStack);
            }
            return emptyStack;
        }
        emptyStack.shrink(1);
        if (emptyStack.isEmpty()) {
            return filledStack;
        }
        if (!player.getInventory().add(filledStack)) {
            player.drop(filledStack, false);
        }
        return emptyStack;
    }
}
