// Stand-in for FML's net.neoforged.fml.LogicalSide: a plain replacement written from this program's callers.
package net.neoforged.fml;

/**
 * The logical side code runs on: the server (game logic) or the client (its view of the game).
 */
public enum LogicalSide {
    CLIENT,
    SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isServer() {
        return this == SERVER;
    }
}
