/*
 * Connects controller-wire bookkeeping to physics body lifecycle events, and the static flag makes
 * repeated register calls subscribe the listener once. When a body is removed, its wire
 * connections are deleted, and clients in that dimension are resynced only if something was
 * actually deleted. When a body merely unloads, only the live signals touching it are cleared and
 * its connections stay stored.
 */
package com.brabefen.synaxis.foundation.controllerwire;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.network.SynaxisPackets;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsBodyLifecycleReason;

public final class ControllerWireLifecycleHooks {
    private static boolean registered;

    private ControllerWireLifecycleHooks() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        SynaxisPhysics.bodyLifecycleEvents().register(
                Synaxis.id("controller_wire_body_lifecycle"),
                ControllerWireLifecycleHooks::onBodyLifecycle
        );
    }

    private static void onBodyLifecycle(PhysicsBodyLifecycleContext context) {
        if (context.reason() == PhysicsBodyLifecycleReason.REMOVED) {
            boolean changed = ControllerWireNetworkManager.removeConnectionsTouchingBody(
                    context.level(),
                    context.bodyId()
            );
            if (changed) {
                SynaxisPackets.syncControllerWireInDimension(context.level());
            }
            return;
        }

        // Lifecycle reasons other than REMOVED and UNLOADED fall through with no effect.
        if (context.reason() == PhysicsBodyLifecycleReason.UNLOADED) {
            ControllerWireNetworkManager.clearSignalsTouchingBody(
                    context.level(),
                    context.bodyId()
            );
        }
    }
}
