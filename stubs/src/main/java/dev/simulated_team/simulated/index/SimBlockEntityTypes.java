// Stand-in for Simulated's dev.simulated_team.simulated.index.SimBlockEntityTypes: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.index;

import com.tterrag.registrate.util.entry.BlockEntityEntry;

import dev.simulated_team.simulated.Simulated;
import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

/** Simulated's block entity types this program names, declared through Simulated's registrate, each with its block. */
public final class SimBlockEntityTypes {
    public static final BlockEntityEntry<SwivelBearingBlockEntity> SWIVEL_BEARING =
            Simulated.REGISTRATE.blockEntity("swivel_bearing", SwivelBearingBlockEntity::new)
            .validBlocks(SimBlocks.SWIVEL_BEARING).register();
    public static final BlockEntityEntry<NavTableBlockEntity> NAVIGATION_TABLE =
            Simulated.REGISTRATE.blockEntity("navigation_table", NavTableBlockEntity::new)
            .validBlocks(SimBlocks.NAVIGATION_TABLE).register();
    public static final BlockEntityEntry<VelocitySensorBlockEntity> VELOCITY_SENSOR =
            Simulated.REGISTRATE.blockEntity("velocity_sensor", VelocitySensorBlockEntity::new)
            .validBlocks(SimBlocks.VELOCITY_SENSOR).register();
    public static final BlockEntityEntry<GimbalSensorBlockEntity> GIMBAL_SENSOR =
            Simulated.REGISTRATE.blockEntity("gimbal_sensor", GimbalSensorBlockEntity::new)
            .validBlocks(SimBlocks.GIMBAL_SENSOR).register();

    private SimBlockEntityTypes() {
    }

    public static void register() {
    }
}
