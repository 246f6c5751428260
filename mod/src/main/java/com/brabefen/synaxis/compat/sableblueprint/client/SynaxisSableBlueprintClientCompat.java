/*
 * Registers the Synaxis client-side blueprint tool modes, for no-contact and weld, plus the honey
 * welder weld consumer with the Sable blueprint client API.
 */
package com.brabefen.synaxis.compat.sableblueprint.client;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.nocontact.client.NoContactToolMode;
import com.brabefen.synaxis.compat.sableblueprint.weld.client.HoneyWelderWeldClientConsumer;
import com.brabefen.synaxis.compat.sableblueprint.weld.client.WeldToolMode;

import dev.rew1nd.sableschematicapi.api.honeywelder.client.HoneyWelderClientConsumers;
import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolModes;

public final class SynaxisSableBlueprintClientCompat {
    private static boolean registered;

    private SynaxisSableBlueprintClientCompat() {
    }

    /**
     * Repeated calls return early; the flag is set only after all three registrations have
     * returned, so later calls skip them.
     */
    public static void register() {
        if (registered) {
            return;
        }
        BlueprintToolModes.register(new NoContactToolMode());
        BlueprintToolModes.register(new WeldToolMode());
        HoneyWelderClientConsumers.register(new HoneyWelderWeldClientConsumer());
        registered = true;
        Synaxis.LOGGER.info("Registered Synaxis Sable Blueprint client compatibility");
    }
}
