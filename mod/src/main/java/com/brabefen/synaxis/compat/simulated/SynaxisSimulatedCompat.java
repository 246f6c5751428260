/*
 * Entry point that adds the Simulated plant ports only when the simulated mod is loaded.
 */
package com.brabefen.synaxis.compat.simulated;

import com.brabefen.synaxis.Synaxis;

import net.neoforged.fml.ModList;

public final class SynaxisSimulatedCompat {
    public static final String MOD_ID = "simulated";

    private SynaxisSimulatedCompat() {
    }

    public static void register() {
        if (!isLoaded()) {
            return;
        }
        SimulatedPlantPortCompat.register();
        Synaxis.LOGGER.debug("Registered Synaxis Simulated compat hooks");
    }

    /**
     * Any runtime exception from querying ModList is treated as not loaded, so register then does
     * nothing.
     */
    public static boolean isLoaded() {
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
