// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.tick.ServerTickEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
