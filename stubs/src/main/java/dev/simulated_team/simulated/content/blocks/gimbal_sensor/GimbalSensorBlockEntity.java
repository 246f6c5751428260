// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Gimbal sensor: pitch (X angle) and roll (Z angle) of the body it sits on, and a redstone power
 * per side. The angles are handed in with setAngles (nothing moves here).
 */
public class GimbalSensorBlockEntity extends SmartBlockEntity {
    private float xAngle;
    private float zAngle;
    private final Map<Direction, Integer> power = new EnumMap<>(Direction.class);

    public GimbalSensorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    public void setAngles(float xAngle, float zAngle) {
        this.xAngle = xAngle;
        this.zAngle = zAngle;
    }

    public float getXAngle() {
        return xAngle;
    }

    public float getZAngle() {
        return zAngle;
    }

    public void setPower(Direction side, int strength) {
        power.put(side, Math.max(0, Math.min(15, strength)));
    }

    public int getPower(Direction side) {
        return power.getOrDefault(side, 0);
    }
}
