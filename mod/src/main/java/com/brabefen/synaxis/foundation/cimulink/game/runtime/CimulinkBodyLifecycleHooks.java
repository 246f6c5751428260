/*
 * Listens for physics body lifecycle events and cleans up Cimulink state when a non-ground body is
 * removed, first removing the plant ports on that body and then tombstoning its endpoints in the
 * level's runtime. register() must run once to subscribe the handler, and the handler then runs
 * for each event.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;

import java.util.List;

public final class CimulinkBodyLifecycleHooks {
    /**
     * Makes register() idempotent, so repeated calls never add a second listener.
     */
    private static boolean registered;

    private CimulinkBodyLifecycleHooks() {
    }

    public static void register() {
        if (registered) return;
        registered = true;

        SynaxisPhysics.bodyLifecycleEvents().register(
                Synaxis.id("cimulink/body_lifecycle"),
                CimulinkBodyLifecycleHooks::onBodyLifecycle
        );
    }

    private static void onBodyLifecycle(PhysicsBodyLifecycleContext context) {
        // Only removals are handled, and the ground body is skipped, so its ports and endpoints
        // are left untouched.
        if (context.reason() != PhysicsBodyLifecycleReason.REMOVED || context.bodyId().isGround()) {
            return;
        }

        CimulinkLevelRuntime levelRuntime = CimulinkWorldRuntimes.forLevel(context.level());
        // Both calls return the ids they affected; those lists are used only for the debug count
        // below.
        List<EndpointId> removedPlantPorts = levelRuntime.removePlantPortsOnBody(context.bodyId());
        List<EndpointId> tombstonedEndpoints = levelRuntime.tombstoneEndpointsOnBody(context.bodyId());
        if (!removedPlantPorts.isEmpty() || !tombstonedEndpoints.isEmpty()) {
            Synaxis.LOGGER.debug(
                    "Removed {} Cimulink plant port(s) and tombstoned {} endpoint(s) for removed physics body {}",
                    removedPlantPorts.size(),
                    tombstonedEndpoints.size(),
                    context.bodyId()
            );
        }
    }
}
