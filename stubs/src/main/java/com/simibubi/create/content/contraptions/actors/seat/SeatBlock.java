// Stand-in for Create's com.simibubi.create.content.contraptions.actors.seat.SeatBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

/** A block an entity sits on by riding a SeatEntity placed at the block. */
public class SeatBlock extends Block {
    protected final DyeColor color;

    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
    }

    /** Whether a seat entity already stands in the block. */
    public static boolean isSeatOccupied(Level world, BlockPos pos) {
        return !world.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    /** Places a seat entity at the block and lets the entity ride it (server side only). */
    public static void sitDown(Level world, BlockPos pos, Entity entity) {
        if (world.isClientSide()) {
            return;
        }
        SeatEntity seat = new SeatEntity(world, pos);
        world.addFreshEntity(seat);
        entity.startRiding(seat);
    }
}
