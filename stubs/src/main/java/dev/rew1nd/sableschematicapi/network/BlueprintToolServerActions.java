// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.network.BlueprintToolServerActions: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Server handlers of blueprint tool actions, by action id. */
public final class BlueprintToolServerActions {
    private static final Map<ResourceLocation, BiConsumer<ServerPlayer, CompoundTag>> HANDLERS = new LinkedHashMap<>();

    private BlueprintToolServerActions() {
    }

    public static synchronized void register(ResourceLocation action, BiConsumer<ServerPlayer, CompoundTag> handler) {
        HANDLERS.put(action, handler);
    }

    public static synchronized boolean isRegistered(ResourceLocation action) {
        return HANDLERS.containsKey(action);
    }

    /** Runs the handler of the action for the player; false when none is registered. */
    public static boolean handle(ServerPlayer player, ResourceLocation action, CompoundTag data) {
        BiConsumer<ServerPlayer, CompoundTag> handler;
        synchronized (BlueprintToolServerActions.class) {
            handler = HANDLERS.get(action);
        }
        if (handler == null) {
            return false;
        }
        handler.accept(player, data == null ? new CompoundTag() : data);
        return true;
    }
}
