package com.brabefen.synaxis.datagen;

import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * Mod-bus listener for data generation. All of the mod's generated data (blockstates, item models,
 * tags and the en_us lang, SynaxisLangData's entries included) comes from Registrate's providers,
 * which Registrate adds from its own listener on this event, registered before this one. The mod has
 * no provider outside Registrate, so there is nothing to add here.
 */
public final class SynaxisDataGenerators {

    private SynaxisDataGenerators() {
    }

    public static void gatherData(GatherDataEvent event) {
    }
}
