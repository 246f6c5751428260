// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.api.honeywelder.HoneyWelderConsumer: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.api.honeywelder;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server side of a honey welder mode: accepts or rejects actions and is told when one is cancelled. */
public interface HoneyWelderConsumer {
    ResourceLocation id();

    default Component label() {
        return Component.literal(id().toString());
    }

    default boolean requiresFuel(ResourceLocation action) {
        return true;
    }

    HoneyWelderStartResult start(ServerPlayer player, ResourceLocation action, int currentFuel, boolean creative);

    default void cancel(ServerPlayer player, HoneyWelderCancelReason reason) {
    }
}
