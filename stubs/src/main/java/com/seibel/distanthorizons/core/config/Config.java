// Stand-in for Distant Horizons' com.seibel.distanthorizons.core.config.Config: a plain replacement written from this program's callers.
package com.seibel.distanthorizons.core.config;

import com.seibel.distanthorizons.core.config.types.ConfigEntry;

/** The settings the code reads and writes, held in memory. */
public final class Config {
    private Config() {
    }

    public static final class Client {
        /** Whether the mod renders at all. */
        public static final ConfigEntry<Boolean> quickEnableRendering = new ConfigEntry<>(true);

        private Client() {
        }

        public static final class Advanced {
            private Advanced() {
            }

            public static final class Graphics {
                private Graphics() {
                }

                public static final class Fog {
                    /** Whether the game's own fog is drawn alongside the mod's. */
                    public static final ConfigEntry<Boolean> enableVanillaFog = new ConfigEntry<>(false);

                    private Fog() {
                    }
                }
            }
        }
    }
}
