// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent: a plain replacement written from this program's callers.
package net.neoforged.fml.event.lifecycle;

/**
 * Dedicated-server-only setup, posted after common setup on a dedicated server.
 */
public class FMLDedicatedServerSetupEvent extends ModLifecycleEvent {
    public FMLDedicatedServerSetupEvent() {
    }
}
