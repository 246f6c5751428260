// Stand-in for Simulated's entry class (dev.simulated_team.simulated.Simulated): a plain replacement written from this program's callers.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.index.SimBlockEntityTypes;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

/** Built by the loader; hooks Simulated's registrate to its mod bus so its block entity types get registered. */
@Mod(Simulated.MOD_ID)
public final class Simulated {
    public static final String MOD_ID = "simulated";

    public Simulated(IEventBus modEventBus) {
        SimBlockEntityTypes.REGISTRATE.registerEventListeners(modEventBus);
        SimBlockEntityTypes.register();
    }
}
