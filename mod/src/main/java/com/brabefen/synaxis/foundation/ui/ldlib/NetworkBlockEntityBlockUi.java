/*
 * Supplies the LDLib block-menu hooks for blocks whose block entity implements
 * NetworkBlockEntityAccess. That block entity builds the UI. The menu stays valid only while the
 * block and entity are still in place and the player may use them, and the title is the block's
 * name.
 */
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.lowdragmc.lowdraglib2.gui.factory.BlockUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;

import net.minecraft.network.chat.Component;

public interface NetworkBlockEntityBlockUi extends BlockUIMenuType.BlockUI {

    default ModularUI createUI(BlockUIMenuType.BlockUIHolder holder) {
        if (holder.player.level().getBlockEntity(holder.pos) instanceof NetworkBlockEntityAccess blockEntity) {
            return blockEntity.createModularUI(holder);
        }
        // Without a matching block entity, the player gets an empty UI instead of an error.
        return ModularUI.of(UI.empty(), holder.player);
    }

    default boolean stillValid(BlockUIMenuType.BlockUIHolder holder) {
        // Compares the block now at the position with the block the menu was opened for, so a
        // replaced block makes the menu invalid.
        return holder.blockState.is(holder.player.level().getBlockState(holder.pos).getBlock())
            && holder.player.level().getBlockEntity(holder.pos) instanceof NetworkBlockEntityAccess blockEntity
            && blockEntity.canPlayerUse(holder.player);
    }

    default Component getUIDisplayName(BlockUIMenuType.BlockUIHolder holder) {
        return holder.blockState.getBlock().getName();
    }
}
