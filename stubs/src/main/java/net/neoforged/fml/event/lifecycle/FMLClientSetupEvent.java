// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: a plain replacement written from this program's callers.
package net.neoforged.fml.event.lifecycle;

/**
 * Client-only setup, posted after common setup on a client.
 */
public class FMLClientSetupEvent extends ModLifecycleEvent {
    public FMLClientSetupEvent() {
    }
}
