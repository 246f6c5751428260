// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: a plain replacement written from this program's callers.
package net.neoforged.fml.event;

/**
 * Marks an event that is posted on a mod's own bus rather than on NeoForge.EVENT_BUS.
 */
public interface IModBusEvent {
}
