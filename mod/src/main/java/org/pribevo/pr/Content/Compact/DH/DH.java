/*
 * Toggles two Distant Horizons client config flags, vanilla fog and quick-enable rendering. Each
 * enable or disable call writes only when the current value differs, so repeated calls once the
 * state matches change nothing. isDHEnabled reads the rendering flag.
 */
package org.pribevo.pr.Content.Compact.DH;

import com.seibel.distanthorizons.core.config.Config;

public class DH {
    public static void EnableFog() {
        if (!Config.Client.Advanced.Graphics.Fog.enableVanillaFog.get()) {
            Config.Client.Advanced.Graphics.Fog.enableVanillaFog.set(true);
        }
    }

    public static void DisableFog() {
        if (Config.Client.Advanced.Graphics.Fog.enableVanillaFog.get()) {
            Config.Client.Advanced.Graphics.Fog.enableVanillaFog.set(false);
        }
    }

    public static void EnableDH() {
        if (!Config.Client.quickEnableRendering.get()) {
            Config.Client.quickEnableRendering.set(true);

        }
    }

    public static void DisableDH() {
        if (Config.Client.quickEnableRendering.get()) {
            Config.Client.quickEnableRendering.set(false);
        }
    }

    public static boolean isDHEnabled(){
        return Config.Client.quickEnableRendering.get();
    }
}
