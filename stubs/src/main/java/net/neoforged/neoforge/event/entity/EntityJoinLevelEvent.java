// Stand-in for NeoForge/FML: net.neoforged.neoforge.event.entity.EntityJoinLevelEvent, a plain placeholder written from this program's callers.
package net.neoforged.neoforge.event.entity;

public class EntityJoinLevelEvent {
}
