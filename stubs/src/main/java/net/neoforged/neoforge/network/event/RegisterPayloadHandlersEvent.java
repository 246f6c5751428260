// Stand-in for NeoForge/FML: net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
