// Stand-in for Simulated's dev.simulated_team.simulated.index.SimBlocks: a plain replacement written from this program's callers.
package dev.simulated_team.simulated.index;

import com.simibubi.create.foundation.data.SharedProperties;
import com.tterrag.registrate.util.entry.BlockEntry;

import dev.simulated_team.simulated.Simulated;
import dev.simulated_team.simulated.content.blocks.gimbal_sensor.GimbalSensorBlock;
import dev.simulated_team.simulated.content.blocks.nav_table.NavTableBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.velocity_sensor.VelocitySensorBlock;

/** The blocks of Simulated's block entity types, declared through Simulated's registrate. */
public final class SimBlocks {
    public static final BlockEntry<SwivelBearingBlock> SWIVEL_BEARING = Simulated.REGISTRATE
            .block("swivel_bearing", SwivelBearingBlock::new).initialProperties(SharedProperties::stone).register();
    public static final BlockEntry<NavTableBlock> NAVIGATION_TABLE = Simulated.REGISTRATE
            .block("navigation_table", NavTableBlock::new).initialProperties(SharedProperties::stone).register();
    public static final BlockEntry<VelocitySensorBlock> VELOCITY_SENSOR = Simulated.REGISTRATE
            .block("velocity_sensor", VelocitySensorBlock::new).initialProperties(SharedProperties::stone).register();
    public static final BlockEntry<GimbalSensorBlock> GIMBAL_SENSOR = Simulated.REGISTRATE
            .block("gimbal_sensor", GimbalSensorBlock::new).initialProperties(SharedProperties::stone).register();

    private SimBlocks() {
    }

    public static void register() {
    }
}
