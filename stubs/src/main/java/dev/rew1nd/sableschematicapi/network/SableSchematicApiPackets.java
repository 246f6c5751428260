// Stand-in for the Sable schematic API's dev.rew1nd.sableschematicapi.network.SableSchematicApiPackets: a plain replacement written from this program's callers.
package dev.rew1nd.sableschematicapi.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client-to-server tool actions. There is no network here: an action sent by the client waits in
 * an outbox until the server side takes it for a player ({@link #deliverPending}).
 */
public final class SableSchematicApiPackets {
    private static final List<PendingAction> OUTBOX = new ArrayList<>();

    private SableSchematicApiPackets() {
    }

    public static synchronized void sendAction(ResourceLocation action, CompoundTag data) {
        OUTBOX.add(new PendingAction(action, data == null ? new CompoundTag() : data.copy()));
    }

    public static synchronized List<PendingAction> pending() {
        return List.copyOf(OUTBOX);
    }

    /** Hands every waiting action to the server handlers as sent by the player; returns how many had a handler. */
    public static int deliverPending(ServerPlayer player) {
        List<PendingAction> actions;
        synchronized (SableSchematicApiPackets.class) {
            actions = new ArrayList<>(OUTBOX);
            OUTBOX.clear();
        }
        int handled = 0;
        for (PendingAction action : actions) {
            if (BlueprintToolServerActions.handle(player, action.action(), action.data())) {
                handled++;
            }
        }
        return handled;
    }

    public record PendingAction(ResourceLocation action, CompoundTag data) {
    }
}
