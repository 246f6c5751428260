/*
 * Ties control chair housekeeping to NeoForge server events, and register attaches all four
 * listeners. After each server tick, pending dispatcher events are drained. A logout or a
 * dimension change ends that player's input with a matching reason. When the server stops, every
 * session is cleared, the input worker is stopped, and the dispatcher is drained once more.
 */
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.api.controlchair.ControlChairSessionEndReason;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ControlChairServerEvents {
    private ControlChairServerEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ControlChairServerEvents::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(ControlChairServerEvents::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(ControlChairServerEvents::onPlayerChangedDimension);
        NeoForge.EVENT_BUS.addListener(ControlChairServerEvents::onServerStopping);
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        ControlChairEventDispatcher.drainServer();
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The pattern match skips any entity that is not a ServerPlayer.
        if (event.getEntity() instanceof ServerPlayer player) {
            ControlChairInputManager.releasePlayer(player.getUUID(), ControlChairSessionEndReason.PLAYER_DISCONNECT);
        }
    }

    private static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ControlChairInputManager.releasePlayer(player.getUUID(), ControlChairSessionEndReason.DIMENSION_CHANGED);
        }
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        ControlChairInputManager.clear(ControlChairSessionEndReason.SERVER_STOPPING);
        ControlChairInputServerWorker.stop();
        // The last drain comes after clear and stop, so whatever those calls leave in the
        // dispatcher is handed out here rather than on a later tick.
        ControlChairEventDispatcher.drainServer();
    }
}
