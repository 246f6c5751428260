// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: a plain replacement written from this program's callers.
package net.neoforged.api.distmarker;

/**
 * The physical side a game process runs as.
 */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
