// Stand-in for NeoForge/FML: net.neoforged.neoforge.client.event.InputEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.client.event;

public class InputEvent {
}
