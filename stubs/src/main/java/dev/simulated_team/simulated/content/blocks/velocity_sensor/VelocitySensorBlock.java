// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlock: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.velocity_sensor;

import com.simibubi.create.foundation.block.IBE;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The velocity sensor block, with its velocity sensor block entity. */
public class VelocitySensorBlock extends Block implements IBE<VelocitySensorBlockEntity> {

    public VelocitySensorBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<VelocitySensorBlockEntity> getBlockEntityClass() {
        return VelocitySensorBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends VelocitySensorBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.VELOCITY_SENSOR.get();
    }
}
