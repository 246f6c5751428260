// Stand-in for Simulated's entry class (dev.simulated_team.simulated.Simulated): a plain replacement written from this program's callers.
package dev.simulated_team.simulated;

import com.simibubi.create.foundation.data.CreateRegistrate;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import dev.simulated_team.simulated.index.SimBlocks;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** Built by the loader; hooks Simulated's registrate to its mod bus so its blocks and block entity types get registered. */
@Mod(Simulated.MOD_ID)
public final class Simulated {
    public static final String MOD_ID = "simulated";
    public static final CreateRegistrate REGISTRATE = CreateRegistrate.create(MOD_ID);

    public Simulated(IEventBus modEventBus) {
        REGISTRATE.registerEventListeners(modEventBus);
        SimBlocks.register();
        SimBlockEntityTypes.register();
    }
}
