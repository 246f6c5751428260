// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.EventHooks, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event;

public class EventHooks {
}
