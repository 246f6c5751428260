// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Swivel bearing: a target angle in degrees and whether a structure is assembled on it. */
public class SwivelBearingBlockEntity extends KineticBlockEntity {
    private float targetAngleDegrees;
    private boolean assembled;

    public SwivelBearingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getTargetAngleDegrees() {
        return targetAngleDegrees;
    }

    public void setTargetAngleDegrees(float degrees) {
        this.targetAngleDegrees = degrees;
        setChanged();
    }

    public boolean isAssembled() {
        return assembled;
    }

    public void setAssembled(boolean assembled) {
        this.assembled = assembled;
        setChanged();
    }
}
