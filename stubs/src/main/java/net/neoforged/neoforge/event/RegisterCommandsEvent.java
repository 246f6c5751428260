// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.RegisterCommandsEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
