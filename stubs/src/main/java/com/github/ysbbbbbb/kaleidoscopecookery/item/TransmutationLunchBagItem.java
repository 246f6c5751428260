// Stand-in for Kaleidoscope Cookery's com.github.ysbbbbbb.kaleidoscopecookery.item.TransmutationLunchBagItem: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopecookery.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * A bag of food eaten all at once. Its contents live on the bag stack as a list of stacks. Eating
 * takes one item from each non-empty slot.
 */
public class TransmutationLunchBagItem extends Item {
    public static final int SLOTS = 9;
    public static final DataComponentType<List<ItemStack>> CONTENTS = DataComponentType.<List<ItemStack>>builder().build();

    public TransmutationLunchBagItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean hasItems(ItemStack bag) {
        List<ItemStack> contents = bag.get(CONTENTS);
        if (contents == null) {
            return false;
        }
        for (ItemStack stack : contents) {
            if (!stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** A handler over a copy of the bag's contents; write it back with setItems. */
    public static ItemStackHandler getItems(ItemStack bag) {
        ItemStackHandler handler = new ItemStackHandler(SLOTS);
        List<ItemStack> contents = bag.get(CONTENTS);
        if (contents != null) {
            for (int i = 0; i < Math.min(SLOTS, contents.size()); i++) {
                handler.setStackInSlot(i, contents.get(i).copy());
            }
        }
        return handler;
    }

    public static void setItems(ItemStack bag, ItemStackHandler handler) {
        List<ItemStack> contents = new ArrayList<>(handler.getSlots());
        for (int i = 0; i < handler.getSlots(); i++) {
            contents.add(handler.getStackInSlot(i).copy());
        }
        bag.set(CONTENTS, List.copyOf(contents));
    }

    public ItemStack finishUsingItem(ItemStack bag, Level level, LivingEntity entity) {
        if (level.isClientSide() || !hasItems(bag)) {
            return bag;
        }
        ItemStackHandler items = getItems(bag);
        for (int i = 0; i < items.getSlots(); i++) {
            if (!items.getStackInSlot(i).isEmpty()) {
                items.extractItem(i, 1, false);
            }
        }
        setItems(bag, items);
        return bag;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.kaleidoscope_cookery.transmutation_lunch_bag"));
    }
}
