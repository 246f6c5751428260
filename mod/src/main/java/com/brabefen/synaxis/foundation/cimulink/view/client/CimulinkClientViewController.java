/*
 * Keeps the server's Cimulink views in step with the client player, driven by tick() once per
 * client tick. The LOOKING_AT scope follows the endpoint under the crosshair and is re-requested
 * every 5 ticks while it stays focused. The NEARBY scope follows the player's block position and
 * is re-requested every 10 ticks, but only while the wand is held in a port-using mode. Static
 * fields remember the last requests, so a clear packet goes out once when a scope is dropped.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

/** Requests Cimulink view scopes from the server on change or at fixed refresh intervals. */
public final class CimulinkClientViewController {

    private static final int LOOKING_AT_REFRESH_INTERVAL_TICKS = 5;
    private static final int NEARBY_REFRESH_INTERVAL_TICKS = 10;
    private static BlockPos lastFocusPos;
    private static EndpointId lastFocusEndpointId;
    private static long lastFocusRequestTick;
    private static BlockPos lastNearbyCenter;
    private static long lastNearbyRequestTick;

    private CimulinkClientViewController() {
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a level or player, all remembered state is wiped and the local store cleared, so
        // the first tick in a world treats the focus as changed and sends fresh requests.
        if (minecraft.level == null || minecraft.player == null) {
            lastFocusPos = null;
            lastFocusEndpointId = null;
            lastFocusRequestTick = 0L;
            lastNearbyCenter = null;
            lastNearbyRequestTick = 0L;
            ClientCimulinkViewStore.clear();
            return;
        }

        long gameTime = minecraft.level.getGameTime();
        syncLookingAt(currentFocus(minecraft), gameTime);
        syncNearby(minecraft, gameTime, shouldSyncNearby(minecraft));
    }

    /**
     * Only hits whose resolved block offers an endpoint provider count as focus; anything else
     * behaves like looking at nothing.
     */
    private static Optional<CimulinkClientHitResolver.ResolvedHit> currentFocus(Minecraft minecraft) {
        if (minecraft.hitResult instanceof BlockHitResult hitResult) {
            return CimulinkClientHitResolver.resolve(minecraft.level, hitResult)
                    .filter(hit -> hit.endpointProvider().isPresent());
        }
        return Optional.empty();
    }

    private static void syncLookingAt(Optional<CimulinkClientHitResolver.ResolvedHit> focus, long gameTime) {
        BlockPos focusPos = focus.map(CimulinkClientHitResolver.ResolvedHit::modelPos).orElse(null);
        EndpointId focusEndpointId = focus
                .flatMap(CimulinkClientHitResolver.ResolvedHit::endpointId)
                .orElse(null);
        boolean changed = !Objects.equals(focusPos, lastFocusPos)
                || !Objects.equals(focusEndpointId, lastFocusEndpointId);
        // A request goes out when the focused position or endpoint changes, or when the same
        // endpoint has stayed focused 5 ticks since the last request; requested at tick 100 and
        // still focused at 105, it is requested again.
        boolean intervalReached = focusEndpointId != null
                && gameTime - lastFocusRequestTick >= LOOKING_AT_REFRESH_INTERVAL_TICKS;
        if (!changed && !intervalReached) {
            return;
        }
        if (focusEndpointId == null) {
            // A clear is sent only if something was focused before, and the fields below then
            // record no focus, so it is not repeated on later ticks.
            if (lastFocusPos != null) {
                SynaxisPackets.clearCimulinkView(ViewScope.LOOKING_AT);
            }
        } else {
            SynaxisPackets.requestCimulinkView(ViewScope.LOOKING_AT, focusEndpointId, focusPos);
        }
        lastFocusPos = focusPos;
        lastFocusEndpointId = focusEndpointId;
        lastFocusRequestTick = gameTime;
    }

    private static void syncNearby(Minecraft minecraft, long gameTime, boolean enabled) {
        // Disabling sends one clear if a nearby view was requested, then resets the state so
        // re-enabling requests at once.
        if (!enabled) {
            if (lastNearbyCenter != null) {
                SynaxisPackets.clearCimulinkView(ViewScope.NEARBY);
            }
            lastNearbyCenter = null;
            lastNearbyRequestTick = 0L;
            return;
        }
        BlockPos nearbyCenter = minecraft.player.blockPosition();
        // The nearby view is re-requested whenever the player enters another block, or 10 ticks
        // after the last request; standing still after a request at tick 40 gives the next at tick
        // 50.
        boolean changed = !Objects.equals(nearbyCenter, lastNearbyCenter);
        boolean intervalReached = nearbyCenter != null
                && gameTime - lastNearbyRequestTick >= NEARBY_REFRESH_INTERVAL_TICKS;
        if (!changed && !intervalReached) {
            return;
        }
        if (nearbyCenter == null) {
            if (lastNearbyCenter != null) {
                SynaxisPackets.clearCimulinkView(ViewScope.NEARBY);
            }
        } else {
            SynaxisPackets.requestCimulinkView(ViewScope.NEARBY, nearbyCenter);
        }
        lastNearbyCenter = nearbyCenter;
        lastNearbyRequestTick = gameTime;
    }

    private static boolean shouldSyncNearby(Minecraft minecraft) {
        return minecraft.player != null
                && AweInWandClientController.isHoldingWand(minecraft.player)
                && AweInWandClientController.usesCimulinkPorts();
    }
}
