// Stand-in for Create's com.simibubi.create.AllBlocks: a plain replacement written from this program's callers.
package com.simibubi.create;

import com.simibubi.create.content.fluids.spout.SpoutBlock;
import com.simibubi.create.content.kinetics.gauge.GaugeBlock;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlock;
import com.simibubi.create.foundation.data.SharedProperties;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.level.block.Block;

/** The few Create blocks this program names, declared through Create's registrate. */
public final class AllBlocks {
    /**
     * Unlike Create, these entries add no block item, block state or tags, and all start from
     * stone properties where Create gives some of them other materials.
     */
    public static final BlockEntry<Block> COPYCAT_BASE = Create.REGISTRATE.block("copycat_base", Block::new)
            .initialProperties(SharedProperties::stone)
            .register();

    public static final BlockEntry<SpeedControllerBlock> ROTATION_SPEED_CONTROLLER = Create.REGISTRATE
            .block("rotation_speed_controller", SpeedControllerBlock::new)
            .initialProperties(SharedProperties::stone)
            .register();

    public static final BlockEntry<GaugeBlock> SPEEDOMETER = Create.REGISTRATE.block("speedometer", GaugeBlock::new)
            .initialProperties(SharedProperties::stone)
            .register();

    public static final BlockEntry<SpoutBlock> SPOUT = Create.REGISTRATE.block("spout", SpoutBlock::new)
            .initialProperties(SharedProperties::stone)
            .register();

    private AllBlocks() {
    }

    public static void register() {
    }
}
