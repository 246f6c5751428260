// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlock: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.gimbal_sensor;

import com.simibubi.create.foundation.block.IBE;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The gimbal sensor block, with its gimbal sensor block entity. */
public class GimbalSensorBlock extends Block implements IBE<GimbalSensorBlockEntity> {

    public GimbalSensorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<GimbalSensorBlockEntity> getBlockEntityClass() {
        return GimbalSensorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends GimbalSensorBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.GIMBAL_SENSOR.get();
    }
}
