/*
 * Client tick handler that runs only when Distant Horizons is installed, a level is loaded and
 * AUTO_DH is on. It then turns DH rendering on in the overworld and off elsewhere, and keeps
 * vanilla fog set to the opposite of the rendering flag.
 */
package org.pribevo.pr.Content.Compact.DH;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.pribevo.pr.ClientConfig;

public class DHClientEvents {

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Pre event) {
        if (!DHInit.isDHExist){return;}
        Minecraft mc = Minecraft.getInstance();

        if (mc.level == null) {
            return;
        }

        if (!ClientConfig.AUTO_DH.get()) {
            return;
        }

        // Only the path is compared, so a dimension named overworld in any namespace counts as the
        // overworld.
        String id = mc.level.dimension().location().getPath();

        // DH rendering only in the overworld; vanilla fog only while DH is off
        if (!id.equals("overworld")) {
            DH.DisableDH();
        } else {
            DH.EnableDH();
        }

        // Reads back the flag that was just written above, so the fog setting follows the
        // rendering setting within the same tick.
        if (DH.isDHEnabled()){
            DH.DisableFog();
        }else{
            DH.EnableFog();
        }
    }
}
