// Stand-in for Kaleidoscope Doll's com.github.ysbbbbbb.kaleidoscopedoll.block.DollMachineBlock: a plain replacement written from this program's callers.
package com.github.ysbbbbbb.kaleidoscopedoll.block;

import com.github.ysbbbbbb.kaleidoscopedoll.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A doll machine; it drops a gift box above itself. */
public class DollMachineBlock extends Block {
    public DollMachineBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    protected void dropGiftBox(ServerLevel level, BlockState state, BlockPos pos, RandomSource random) {
        ItemStack box = new ItemStack(ModItems.RED_DOLL_GIFT_BOX.get());
        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, box));
    }
}
