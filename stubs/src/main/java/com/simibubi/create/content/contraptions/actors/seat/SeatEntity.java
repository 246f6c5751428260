// Stand-in for Create's com.simibubi.create.content.contraptions.actors.seat.SeatEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.contraptions.actors.seat;

import com.simibubi.create.AllEntityTypes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The invisible entity a player rides when sitting on a seat block; it stays at the seat's block. */
public class SeatEntity extends Entity {

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A seat of Create's registered seat type, placed at the block. */
    public SeatEntity(Level level, BlockPos pos) {
        this(AllEntityTypes.SEAT.get(), level);
        placeAt(pos);
    }

    /** Places the seat at the bottom centre of the block. */
    public void placeAt(BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    @Override
    public void tick() {
        super.tick();
        if (level() != null && !level().isClientSide() && getPassengers().isEmpty()) {
            discard();
        }
    }
}
