// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.level.LevelEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.level;

public class LevelEvent {
}
