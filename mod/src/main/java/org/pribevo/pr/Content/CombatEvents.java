package org.pribevo.pr.Content;

import com.simibubi.create.content.kinetics.deployer.DeployerFakePlayer;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.pribevo.pr.C6CTags;

@EventBusSubscriber(modid = "c6c")
public class CombatEvents {
    @SubscribeEvent
    public static void onBeforeHurt(LivingIncomingDamageEvent event){
        if(event.getSource().getEntity() instanceof FakePlayer fakePlayer){
            // HAXXX: disallows fake players with fallback IDs from attacking tagged entities, as to prevent attacks from
            // Create's deployers
            if(!event.getEntity().getType().is(C6CTags.INVULNERABLE_TO_DEPLOYER)) return;
            if(!fakePlayer.getUUID().equals(DeployerFakePlayer.fallbackID)) return;
            // Both checks must pass: only a deployer's fallback fake player hitting a tagged
            // entity is cancelled; other fake players and untagged targets still deal damage.
            event.setCanceled(true);
        }
    }
}
