// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.slot.ItemHandlerSlot: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.slot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/**
 * A slot over one index of an item handler: it reads and writes the handler's stack. Placing and taking are gated by the set predicates;
 * every change runs the change listeners.
 */
public class ItemHandlerSlot {
    private final IItemHandlerModifiable itemHandler;
    private final int index;
    private Predicate<ItemStack> canPlace = stack -> true;
    private Predicate<Player> canTake = player -> true;
    private final List<Runnable> changeListeners = new ArrayList<>();

    public ItemHandlerSlot(IItemHandlerModifiable itemHandler, int index) {
        this.itemHandler = itemHandler;
        this.index = index;
    }

    public IItemHandlerModifiable getItemHandler() {
        return itemHandler;
    }

    public int getSlotIndex() {
        return index;
    }

    public ItemHandlerSlot setCanPlace(Predicate<ItemStack> canPlace) {
        this.canPlace = canPlace == null ? stack -> true : canPlace;
        return this;
    }

    public ItemHandlerSlot setCanTake(Predicate<Player> canTake) {
        this.canTake = canTake == null ? player -> true : canTake;
        return this;
    }

    public ItemHandlerSlot addChangeListener(Runnable listener) {
        changeListeners.add(listener);
        return this;
    }

    public boolean mayPlace(ItemStack stack) {
        return !stack.isEmpty() && itemHandler.isItemValid(index, stack) && canPlace.test(stack);
    }

    public boolean mayPickup(Player player) {
        return canTake.test(player);
    }

    public ItemStack getItem() {
        return itemHandler.getStackInSlot(index);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        itemHandler.setStackInSlot(index, stack == null ? ItemStack.EMPTY : stack);
        setChanged();
    }

    public int getMaxStackSize() {
        return itemHandler.getSlotLimit(index);
    }

    /** Takes up to amount items out of the slot. */
    public ItemStack remove(int amount) {
        var taken = itemHandler.extractItem(index, amount, false);
        setChanged();
        return taken;
    }

    public void setChanged() {
        for (Runnable listener : List.copyOf(changeListeners)) {
            listener.run();
        }
    }
}
