// Stand-in for NeoForge's net.neoforged.neoforge.network.connection.ConnectionType: a plain replacement written from this program's callers.
package net.neoforged.neoforge.network.connection;

/**
 * The kind of connection a buffer is read or written for: to a NeoForge peer or to another one.
 */
public enum ConnectionType {
    NEOFORGE,
    OTHER;

    public boolean isNeoForge() {
        return this == NEOFORGE;
    }

    public boolean isOther() {
        return this == OTHER;
    }
}
