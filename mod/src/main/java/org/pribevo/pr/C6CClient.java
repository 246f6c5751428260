/*
 * Registers the texture sprite uploader as a client resource reload listener, so it runs on every
 * client resource reload.
 */
package org.pribevo.pr;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

import org.pribevo.pr.GUI.Textures;

@EventBusSubscriber(value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class C6CClient {
    @SubscribeEvent
    public static void onClientReload(final RegisterClientReloadListenersEvent event) {
        event.registerReloadListener(Textures.INSTANCE.getSpriteUploader());
    }
}
