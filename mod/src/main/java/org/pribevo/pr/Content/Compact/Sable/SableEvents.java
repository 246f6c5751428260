/*
 * A global switch that suppresses new item entities. While prevent_item_entity is true, each item
 * entity joining a level is cancelled, unless it was loaded from disk.
 */
package org.pribevo.pr.Content.Compact.Sable;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@EventBusSubscriber(modid = "c6c")
public class SableEvents {
    /**
     * A shared static flag. It stays in effect until some caller sets it back to false.
     */
    public static boolean prevent_item_entity = false;

    // while the flag is set, newly spawned (not loaded) item entities are cancelled
    @SubscribeEvent
    static void onEntityJoin(EntityJoinLevelEvent event) {
        if (prevent_item_entity && !event.loadedFromDisk()) {
            if (event.getEntity() instanceof ItemEntity) {
                event.setCanceled(true);
            }
        }
    }
}
