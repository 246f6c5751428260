// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: a plain replacement written from this program's callers.
package net.neoforged.fml.event.lifecycle;

/**
 * Setup common to both sides, posted after registration.
 */
public class FMLCommonSetupEvent extends ModLifecycleEvent {
    public FMLCommonSetupEvent() {
    }
}
