/*
 * Marks distanthorizons as loaded, accepts a client config, and registers DHClientEvents only when
 * DHInit.isDHExist agrees. Each tick swaps the client level to one dimension and posts
 * ClientTickEvent.Pre. It then reads two DH client settings to see what the listener wrote.
 */
package org.pribevo.pr.Content.Compact.DH;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.core.config.Config;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.pribevo.pr.ClientConfig;

/** With Distant Horizons loaded, C6C puts DHClientEvents on the game bus: DH renders in the overworld only, vanilla fog only without DH. */
class DHClientEventsTest {
    /**
     * The level is swapped before the post, so the tick sees the new dimension.
     */
    static void tickIn(net.minecraft.resources.ResourceKey<Level> dimension) {
        Minecraft.getInstance().level = new ClientLevel(null, dimension, null);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    @Test
    void overworldOnlyDistantRenderingAndFogFollowsIt() {
        LoadingModList.get().add("distanthorizons");
        ClientConfig.SPEC.acceptConfig(null);
        if (DHInit.isDHExist) NeoForge.EVENT_BUS.register(DHClientEvents.class);

        tickIn(Level.NETHER);
        assertFalse(Config.Client.quickEnableRendering.get());
        assertTrue(Config.Client.Advanced.Graphics.Fog.enableVanillaFog.get());

        tickIn(Level.OVERWORLD);
        assertTrue(Config.Client.quickEnableRendering.get());
        assertFalse(Config.Client.Advanced.Graphics.Fog.enableVanillaFog.get());

        // The End tick follows an overworld tick that turned rendering on. With AUTO_DH off, the
        // listener must not switch it back.
        ClientConfig.AUTO_DH.set(false);
        tickIn(Level.END);
        assertTrue(Config.Client.quickEnableRendering.get(), "auto_dh off: settings left alone");
    }
}
