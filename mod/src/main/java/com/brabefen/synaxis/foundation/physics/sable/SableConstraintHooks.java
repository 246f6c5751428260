/*
 * Relays constraint add and remove events from static entry points to one installable sink. Until
 * install is called, or after it is called with null, events go to a sink that ignores them. Calls
 * that lack a level, configuration or handle are dropped before they reach the sink. The sink
 * field is volatile so that a sink installed on one thread is seen by callers on any other.
 */
package com.brabefen.synaxis.foundation.physics.sable;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.server.level.ServerLevel;

public final class SableConstraintHooks {
    private static volatile HookSink sink = HookSink.NOOP;

    private SableConstraintHooks() {
    }

    /**
     * Package-private, and null maps to the no-op sink, so the field is never null and the
     * forwarding methods need no null check on it.
     */
    static void install(HookSink sink) {
        SableConstraintHooks.sink = sink == null ? HookSink.NOOP : sink;
    }

    @SuppressWarnings("unused")
    public static void onConstraintAdded(
        ServerLevel level,
        ServerSubLevel sublevelA,
        ServerSubLevel sublevelB,
        PhysicsConstraintConfiguration<?> configuration,
        PhysicsConstraintHandle handle
    ) {
        // Only these three arguments are required; either sublevel may be null and is passed on to
        // the sink as it is.
        if (level == null || configuration == null || handle == null) {
            return;
        }
        sink.onConstraintAdded(level, sublevelA, sublevelB, configuration, handle);
    }

    @SuppressWarnings("unused")
    public static void onConstraintRemoving(PhysicsConstraintHandle handle) {
        // A null handle is ignored rather than forwarded, so sinks can assume a non-null handle on
        // removal.
        if (handle == null) {
            return;
        }
        sink.onConstraintRemoving(handle);
    }

    interface HookSink {
        void onConstraintAdded(
            ServerLevel level,
            ServerSubLevel sublevelA,
            ServerSubLevel sublevelB,
            PhysicsConstraintConfiguration<?> configuration,
            PhysicsConstraintHandle handle
        );

        void onConstraintRemoving(PhysicsConstraintHandle handle);

        /**
         * Default sink that ignores both events, used before install and whenever install receives
         * null.
         */
        HookSink NOOP = new HookSink() {
            @Override
            public void onConstraintAdded(
                ServerLevel level,
                ServerSubLevel sublevelA,
                ServerSubLevel sublevelB,
                PhysicsConstraintConfiguration<?> configuration,
                PhysicsConstraintHandle handle
            ) {
            }

            @Override
            public void onConstraintRemoving(PhysicsConstraintHandle handle) {
            }
        };
    }
}
