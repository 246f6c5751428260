// Stand-in for Create's com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.gauge;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The speedometer: its dial target follows the absolute speed (0 to 1 over 0 to 256 rpm); the dial chases it. */
public class SpeedGaugeBlockEntity extends KineticBlockEntity {
    public static final float MAX_SPEED = 256;

    public float dialTarget;
    public float dialState;
    public float prevDialState;

    public SpeedGaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void onSpeedChanged(float previousSpeed) {
        super.onSpeedChanged(previousSpeed);
        dialTarget = getDialTarget(getSpeed());
    }

    public static float getDialTarget(float speed) {
        return Math.min(1, Math.abs(speed) / MAX_SPEED);
    }

    @Override
    public void tick() {
        super.tick();
        prevDialState = dialState;
        dialState += (dialTarget - dialState) * 0.125f;
        if (Math.abs(dialTarget - dialState) < 1e-4f) {
            dialState = dialTarget;
        }
    }
}
