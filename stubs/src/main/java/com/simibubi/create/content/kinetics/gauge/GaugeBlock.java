// Stand-in for Create's com.simibubi.create.content.kinetics.gauge.GaugeBlock: a plain replacement written from this program's callers.
package com.simibubi.create.content.kinetics.gauge;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** The speedometer block: a kinetic block with a speed gauge block entity, whose dial it ticks. */
public class GaugeBlock extends KineticBlock implements IBE<SpeedGaugeBlockEntity> {

    public GaugeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SpeedGaugeBlockEntity> getBlockEntityClass() {
        return SpeedGaugeBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SpeedGaugeBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.SPEEDOMETER.get();
    }
}
