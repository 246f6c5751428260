// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import com.simibubi.create.content.kinetics.base.KineticBlock;
import com.simibubi.create.foundation.block.IBE;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import net.minecraft.world.level.block.entity.BlockEntityType;

/** The swivel bearing block: a kinetic block with a swivel bearing block entity. */
public class SwivelBearingBlock extends KineticBlock implements IBE<SwivelBearingBlockEntity> {

    public SwivelBearingBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<SwivelBearingBlockEntity> getBlockEntityClass() {
        return SwivelBearingBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SwivelBearingBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.SWIVEL_BEARING.get();
    }
}
