/*
 * Wires the Create integration in only when a mod with id "create" is loaded, so Create classes
 * are touched only in that case.
 */
package com.brabefen.synaxis.compat.create;

import com.brabefen.synaxis.Synaxis;

import net.neoforged.fml.ModList;

public final class SynaxisCreateCompat {
    public static final String MOD_ID = "create";

    private SynaxisCreateCompat() {
    }


    public static void register() {
        if (!isLoaded()) return;

        CreatePlantPortCompat.register();
        Synaxis.LOGGER.debug("Registered Synaxis Create compat hooks");
    }

    public static boolean isLoaded() {
        try {
            return ModList.get().isLoaded(MOD_ID);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

}
