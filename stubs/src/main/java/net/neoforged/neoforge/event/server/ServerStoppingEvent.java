// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.server.ServerStoppingEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
