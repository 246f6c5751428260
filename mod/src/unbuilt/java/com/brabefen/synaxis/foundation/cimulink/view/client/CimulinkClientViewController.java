/*
 * Keeps the server-side port views the client depends on up to date by sending throttled view
 * requests. Each tick, syncLookingAt asks for the LOOKING_AT view of the endpoint under the
 * crosshair, and syncNearby asks for the NEARBY view around the player's block. Each remembers in
 * static fields what it last asked for and when, and resends only when the target changes or its
 * interval has passed. Leaving the world resets these fields and empties ClientCimulinkViewStore.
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

public final class CimulinkClientViewController {

    /**
     * Refresh periods in game ticks: while the target stays put, the looking-at view is requested
     * again every 5 ticks and the nearby view every 10.
     */
    private static final int LOOKING_AT_REFRESH_INTERVAL_TICKS = 5;
    private static final int NEARBY_REFRESH_INTERVAL_TICKS = 10;

    private static BlockPos lastFocusPos;
    private static EndpointId lastFocusEndpointId;
    private static long lastFocusRequestTick;
    private static BlockPos lastNearbyCenter;
    private static long lastNearbyRequestTick;

    private CimulinkClientViewController() {
    }

    /**
     * Resetting the request ticks to 0 makes the first request after rejoining due right away.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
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
        syncNearby(minecraft, gameTime);
    }

    /**
     * Only hits on endpoint providers count as focus, so looking at any other block reads as no
     * focus.
     */
    private static Optional<CimulinkClientHitResolver.ResolvedHit> currentFocus(Minecraft minecraft) {
        if (!(minecraft.hitResult instanceof BlockHitResult hitResult)) {
            return Optional.empty();
        }
        return CimulinkClientHitResolver.resolve(minecraft.level, hitResult)
                .filter(hit -> hit.endpointProvider().isPresent());
    }

    private static void syncLookingAt(Optional<CimulinkClientHitResolver.ResolvedHit> focus, long gameTime) {
        BlockPos focusPos = focus.map(CimulinkClientHitResolver.ResolvedHit::modelPos).orElse(null);
        EndpointId focusEndpointId = focus.flatMap(CimulinkClientHitResolver.ResolvedHit::endpointId).orElse(null);
        // Example: the last request was at tick 100 and the same endpoint is still focused. At
        // tick 104 the difference is 4 and nothing is sent; at tick 105 it is 5 and the view is
        // requested again.
        boolean changed = !Objects.equals(focusPos, lastFocusPos) || !Objects.equals(focusEndpointId, lastFocusEndpointId);
        boolean intervalReached = focusEndpointId != null && gameTime - lastFocusRequestTick >= LOOKING_AT_REFRESH_INTERVAL_TICKS;
        if (!changed && !intervalReached) {
            return;
        }
        // A clear goes out only if something was focused before. Once stored, an unchanged
        // unfocused state fails both tests above, so the clear is not repeated.
        if (focusEndpointId == null) {
            if (lastFocusPos != null) {
                SynaxisPackets.clearCimulinkView(ViewScope.LOOKING_AT);
            }
        } else {
            SynaxisPackets.requestCimulinkView(ViewScope.LOOKING_AT, focusEndpointId, focusPos);
        }
        // The state is stored whether or not a packet went out, so the next change test compares
        // against this tick.
        lastFocusPos = focusPos;
        lastFocusEndpointId = focusEndpointId;
        lastFocusRequestTick = gameTime;
    }

    private static void syncNearby(Minecraft minecraft, long gameTime) {
        BlockPos nearbyCenter = minecraft.player.blockPosition();
        boolean changed = !Objects.equals(nearbyCenter, lastNearbyCenter);
        // Requests again when the player steps into another block or when 10 ticks have passed,
        // whichever comes first.
        boolean intervalReached = nearbyCenter != null && gameTime - lastNearbyRequestTick >= NEARBY_REFRESH_INTERVAL_TICKS;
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
}
