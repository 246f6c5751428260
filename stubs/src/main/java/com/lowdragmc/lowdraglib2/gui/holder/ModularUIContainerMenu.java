// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.holder.ModularUIContainerMenu: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** The server-side menu of an open ModularUI: its container id, the holder that opened it, and the UI. */
public class ModularUIContainerMenu extends AbstractContainerMenu {
    public final Object uiHolder;
    public final ModularUI modularUI;

    public ModularUIContainerMenu(int containerId, Object uiHolder, ModularUI modularUI) {
        super(null, containerId);
        this.uiHolder = uiHolder;
        this.modularUI = modularUI;
    }

    public ModularUI getModularUI() {
        return modularUI;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Valid while the holder says so (block holders ask their block). */
    @Override
    public boolean stillValid(Player player) {
        return !(uiHolder instanceof BlockUIMenuType.BlockUIHolder holder) || holder.stillValid();
    }

    /** Ticks the UI on the server side. */
    @Override
    public void broadcastChanges() {
        if (modularUI != null) {
            modularUI.serverTick();
        }
    }
}
