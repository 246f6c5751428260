// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.entity.player.PlayerEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
}
