// Stand-in for Create's com.simibubi.create.content.fluids.spout.SpoutBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.fluids.spout;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The spout block: its block entity pours onto the block below. */
public class SpoutBlock extends Block implements IBE<SpoutBlockEntity> {

    public SpoutBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SpoutBlockEntity> getBlockEntityClass() {
        return SpoutBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpoutBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SPOUT.get();
    }
}
