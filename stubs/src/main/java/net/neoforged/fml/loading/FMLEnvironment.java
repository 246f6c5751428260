// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: a plain replacement written from this program's callers.
package net.neoforged.fml.loading;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;

/**
 * The side this process runs as: the system property "fml.dist" ("client" or
 * "dedicated_server"), CLIENT when unset. The start may also set the field before loading mods.
 */
public final class FMLEnvironment {
    public static final String DIST_PROPERTY = "fml.dist";

    public static Dist dist = readDist();

    private FMLEnvironment() {
    }

    private static Dist readDist() {
        String value = System.getProperty(DIST_PROPERTY);
        if (value == null || value.isBlank()) {
            return Dist.CLIENT;
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        if (normalized.equals("SERVER")) {
            return Dist.DEDICATED_SERVER;
        }
        return Dist.valueOf(normalized);
    }
}
