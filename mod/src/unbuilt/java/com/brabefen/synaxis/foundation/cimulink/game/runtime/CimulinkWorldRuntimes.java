/*
 * Keeps one CimulinkLevelRuntime per server level and routes server and physics events to it.
 * forLevel lazily creates the runtime and records it under both the level object and its dimension
 * key. The post-tick handler calls forLevel on every level, so ticking is what fills the dimension
 * index. Physics substep and topology callbacks only look runtimes up by dimension and never
 * create them, and server stop clears both maps.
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
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class CimulinkWorldRuntimes {
    /**
     * Weak keys let a level object that is no longer referenced elsewhere drop its entry; compound
     * updates lock on this map itself.
     */
    private static final Map<ServerLevel, CimulinkLevelRuntime> RUNTIMES =
        Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Dimension index that the physics callbacks read without taking the RUNTIMES lock.
     */
    private static final ConcurrentMap<ResourceKey<Level>, CimulinkLevelRuntime> RUNTIMES_BY_DIMENSION =
        new ConcurrentHashMap<>();
    private static final ComponentRegistry COMPONENTS = CoreComponentTypes.createRegistry();
    private static boolean registered;

    private CimulinkWorldRuntimes() {
    }

    public static void register() {
        // Repeated register calls return here and add no duplicate listeners.
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(CimulinkWorldRuntimes::onServerTickPost);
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

    public static CimulinkLevelRuntime forLevel(ServerLevel level) {
        // Both maps change under one lock, so the dimension entry matches the runtime last
        // returned for that level. The put on every call lets a new level object for the same
        // dimension take over the entry.
        synchronized (RUNTIMES) {
            Objects.requireNonNull(level, "level");
            var runtime = RUNTIMES.computeIfAbsent(level, next -> new CimulinkLevelRuntime(next, COMPONENTS));
            RUNTIMES_BY_DIMENSION.put(level.dimension(), runtime);
            return runtime;
        }
    }

    public static Optional<CimulinkLevelRuntime> forDimension(ResourceKey<Level> dimension) {
        // A null key, or a dimension no server tick has reached yet, gives empty rather than a new
        // runtime.
        if (dimension == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(RUNTIMES_BY_DIMENSION.get(dimension));
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            forLevel(level).tickGame();
        }
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        // Runtimes are created again lazily by forLevel when the next server ticks.
        synchronized (RUNTIMES) {
            RUNTIMES.clear();
            RUNTIMES_BY_DIMENSION.clear();
        }
    }

    private static void onPhysicsControlSubstep(PhysicsSubstepContext context) {
        // Passes the substep's time step and sequence, in the phase before controls run.
        forDimension(context.dimension())
            .ifPresent(runtime -> runtime.tickPhysicsControl(context.timeStep(), context.sequence()));
    }

    private static void onConstraintTopologyChanged(ConstraintTopologyContext context) {
        if (context == null) {
            return;
        }
        forDimension(context.level().dimension())
            .ifPresent(runtime -> runtime.enqueueTopologyChange(context));
    }
}
