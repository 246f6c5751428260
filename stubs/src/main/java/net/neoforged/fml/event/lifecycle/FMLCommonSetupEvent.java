// Stand-in for NeoForge/FML: net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent, a plain placeholder written from this program's callers.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
