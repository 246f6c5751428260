/*
 * Cuts the durability damage taken by a server player's armour to 40% of the value left by other
 * listeners.
 */
package org.pribevo.pr.Content;

import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.ArmorHurtEvent;

@EventBusSubscriber(modid = "c6c", bus = EventBusSubscriber.Bus.GAME)
public class LowerArmorHurt {
    /**
     * LOWEST priority runs this after other handlers, so it scales their final result: 10 becomes
     * 4.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void OnArmorHurtEvent(ArmorHurtEvent event){
        // @formatter:off
        if(!(event.getEntity() instanceof ServerPlayer)) return;
        Map<EquipmentSlot,ArmorHurtEvent.ArmorEntry> armors = event.getArmorMap();
        for(var entry : armors.entrySet()){
            // Zero or negative entries are skipped and left untouched.
            if(!(entry.getValue().newDamage>0)) continue;
            event.setNewDamage(entry.getKey(),entry.getValue().newDamage*0.4f);
        }
        // @formatter:on
    }
}
