// Stand-in for Create's com.simibubi.create.AllBlockEntityTypes: a plain replacement written from this program's callers.
package com.simibubi.create;

import com.simibubi.create.content.fluids.spout.SpoutBlockEntity;
import com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity;
import com.simibubi.create.content.kinetics.speedController.SpeedControllerBlockEntity;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

/** The Create block entity types this program names, declared through Create's registrate. */
public final class AllBlockEntityTypes {
    /**
     * Unlike Create, which also attaches renderers to these block entity types, these entries set
     * only the factory and the valid block.
     */
    public static final BlockEntityEntry<SpeedControllerBlockEntity> ROTATION_SPEED_CONTROLLER = Create.REGISTRATE
            .blockEntity("rotation_speed_controller", SpeedControllerBlockEntity::new)
            .validBlocks(AllBlocks.ROTATION_SPEED_CONTROLLER)
            .register();

    public static final BlockEntityEntry<SpeedGaugeBlockEntity> SPEEDOMETER = Create.REGISTRATE
            .blockEntity("speedometer", SpeedGaugeBlockEntity::new)
            .validBlocks(AllBlocks.SPEEDOMETER)
            .register();

    public static final BlockEntityEntry<SpoutBlockEntity> SPOUT = Create.REGISTRATE
            .blockEntity("spout", SpoutBlockEntity::new)
            .validBlocks(AllBlocks.SPOUT)
            .register();

    private AllBlockEntityTypes() {
    }

    public static void register() {
    }
}
