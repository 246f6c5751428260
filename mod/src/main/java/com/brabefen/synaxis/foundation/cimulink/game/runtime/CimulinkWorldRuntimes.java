/*
 * Keeps one CimulinkLevelRuntime per server level for the current server session and drives it
 * from game events. register hooks the post-tick, server lifecycle, physics substep and constraint
 * topology events. The post-tick handler creates runtimes lazily through forLevel and ticks each
 * one. The physics and topology handlers look runtimes up by dimension and do nothing for a
 * dimension that has not yet been ticked. Both maps are shared static state and are emptied when
 * the server stops, so a later session starts with fresh runtimes.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.core.component.builtin.CoreComponentTypes;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepContext;
import com.brabefen.synaxis.foundation.physics.event.PhysicsSubstepPhase;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CimulinkWorldRuntimes {

    /**
     * Weak keys let an entry go once its ServerLevel is no longer strongly referenced; this map's
     * monitor also guards the paired updates to the dimension map.
     */
    private static final Map<ServerLevel, CimulinkLevelRuntime> RUNTIMES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds strong references keyed by dimension and serves the physics and topology callbacks,
     * which carry only a dimension; forLevel refreshes it and clearSessionState empties it
     * together with RUNTIMES.
     */
    private static final ConcurrentMap<ResourceKey<Level>, CimulinkLevelRuntime> RUNTIMES_BY_DIMENSION = new ConcurrentHashMap<>();
    /**
     * Built once at class load and handed to every level runtime this class creates.
     */
    private static final ComponentRegistry COMPONENTS = CoreComponentTypes.createRegistry();
    /**
     * Stays false from server stopping until the next start; only the tick handler reads it.
     */
    private static volatile boolean acceptingLevels = true;
    /**
     * Keeps a second register call from adding every listener again.
     */
    private static boolean registered;

    private CimulinkWorldRuntimes() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerStarting);
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerStarted);
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerStopping);
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerStopped);
        SynaxisPhysics.substepEvents().register(
                Synaxis.id("cimulink/physics_control_dispatch"),
                PhysicsSubstepPhase.BEFORE_CONTROLS,
                CimulinkWorldRuntimes::onPhysicsControlSubstep
        );
        SynaxisPhysics.constraintTopologyEvents().register(
                Synaxis.id("cimulink/topology_dirty_queue"),
                CimulinkWorldRuntimes::onConstraintTopologyChanged
        );
    }

    public static ComponentRegistry componentRegistry() {
        return COMPONENTS;
    }

    /**
     * Creates the runtime on the first request for a level and reuses it afterwards. The dimension
     * entry is rewritten on every call, so if a new ServerLevel object appears for an existing
     * dimension, lookups by dimension move to that level's runtime.
     */
    public static CimulinkLevelRuntime forLevel(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        synchronized (RUNTIMES) {
            CimulinkLevelRuntime runtime = RUNTIMES.computeIfAbsent(level, next -> new CimulinkLevelRuntime(next, COMPONENTS));
            RUNTIMES_BY_DIMENSION.put(level.dimension(), runtime);
            return runtime;
        }
    }

    /**
     * Never creates a runtime: it returns empty for null, for a dimension whose level has not
     * passed through forLevel, and after clearSessionState until the next tick.
     */
    public static Optional<CimulinkLevelRuntime> forDimension(ResourceKey<Level> dimension) {
        if (dimension == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(RUNTIMES_BY_DIMENSION.get(dimension));
    }

    public static void clearSessionState() {
        // Taking the RUNTIMES lock keeps a concurrent forLevel from refilling one map between the
        // two clears.
        synchronized (RUNTIMES) {
            RUNTIMES.clear();
            RUNTIMES_BY_DIMENSION.clear();
        }
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        if (!acceptingLevels) {
            return;
        }
        // Runs after each server tick over every loaded level, so a level's runtime comes into
        // being on the first tick that level exists.
        for (ServerLevel level : event.getServer().getAllLevels()) {
            forLevel(level).tickGame();
        }
    }

    private static void onPhysicsControlSubstep(PhysicsSubstepContext context) {
        // Physics substeps carry only a dimension, so control ticking reaches only runtimes that
        // the game tick has already created.
        forDimension(context.dimension())
                .ifPresent(runtime -> runtime.tickPhysicsControl(context.timeStep(), context.sequence()));
    }

    private static void onConstraintTopologyChanged(ConstraintTopologyContext context) {
        if (context == null) {
            return;
        }
        // Changes in a dimension without a runtime are dropped rather than creating one.
        forDimension(context.level().dimension()).ifPresent(runtime -> runtime.enqueueTopologyChange(context));
    }

    private static void onServerStarting(ServerStartingEvent event) {
        acceptingLevels = true;
    }

    private static void onServerStarted(ServerStartedEvent event) {
        acceptingLevels = true;
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        // Ticking is switched off before clearing so a later tick handler call cannot recreate
        // runtimes for a stopping server; the stopped handler repeats both steps, and clearing
        // empty maps again changes nothing.
        acceptingLevels = false;
        clearSessionState();
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        acceptingLevels = false;
        clearSessionState();
    }
}
