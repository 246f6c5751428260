// Stand-in for Kaleidoscope Doll's com.github.ysbbbbbb.kaleidoscopedoll.block.DollGiftBoxBlock: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopedoll.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

/** A gift box block; its drops come back as a list the caller may change. */
public class DollGiftBoxBlock extends Block {
    public DollGiftBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return new ArrayList<>(super.getDrops(state, params));
    }
}
