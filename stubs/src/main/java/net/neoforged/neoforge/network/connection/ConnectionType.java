// Stand-in for NeoForge/FML: net.neoforged.neoforge.network.connection.ConnectionType, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.network.connection;

public class ConnectionType {
}
