// Stand-in for Simulated's dev.simulated_team.simulated.index.SimBlockEntityTypes: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.index;

import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.util.entry.BlockEntityEntry;

import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlockEntity;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlockEntity;

/** Simulated's block entity types this program names, declared through Simulated's registrate. */
public final class SimBlockEntityTypes {
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create("simulated");

    public static final BlockEntityEntry<SwivelBearingBlockEntity> SWIVEL_BEARING =
            REGISTRATE.blockEntity("swivel_bearing", SwivelBearingBlockEntity::new).register();
    public static final BlockEntityEntry<NavTableBlockEntity> NAVIGATION_TABLE =
            REGISTRATE.blockEntity("navigation_table", NavTableBlockEntity::new).register();
    public static final BlockEntityEntry<VelocitySensorBlockEntity> VELOCITY_SENSOR =
            REGISTRATE.blockEntity("velocity_sensor", VelocitySensorBlockEntity::new).register();
    public static final BlockEntityEntry<GimbalSensorBlockEntity> GIMBAL_SENSOR =
            REGISTRATE.blockEntity("gimbal_sensor", GimbalSensorBlockEntity::new).register();

    private SimBlockEntityTypes() {
    }

    public static void register() {
    }
}
