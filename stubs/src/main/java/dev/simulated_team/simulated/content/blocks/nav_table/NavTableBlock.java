// Stand-in for Simulated's dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlock: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.content.blocks.nav_table;

import com.simibubi.create.foundation.block.IBE;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The navigation table block, with its navigation table block entity. */
public class NavTableBlock extends Block implements IBE<NavTableBlockEntity> {

    public NavTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<NavTableBlockEntity> getBlockEntityClass() {
        return NavTableBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends NavTableBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.NAVIGATION_TABLE.get();
    }
}
