// Stand-in for Create's com.simibubi.create.content.kinetics.speedController.SpeedControllerBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.speedController;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** The rotation speed controller block: a kinetic block with a speed controller block entity. */
public class SpeedControllerBlock extends KineticBlock implements IBE<SpeedControllerBlockEntity> {

    public SpeedControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SpeedControllerBlockEntity> getBlockEntityClass() {
        return SpeedControllerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpeedControllerBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.ROTATION_SPEED_CONTROLLER.get();
    }
}
