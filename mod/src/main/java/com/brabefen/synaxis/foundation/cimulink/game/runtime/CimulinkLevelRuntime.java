/*
 * Wraps a world runtime for one server level, loading the level's saved link graph into it once
 * and writing the graph back after endpoint and link changes. Those change calls first try
 * hydration, forward to the world runtime, persist the saved graph, and, for endpoints, then ask
 * the watch service to invalidate the affected ids. Hydration needs the level's saved data to be
 * ready, so until then calls still reach the runtime but nothing is persisted. The first
 * successful load either merges with state gathered meanwhile or replaces the runtime graph
 * outright. Game ticks step the runtime by a fixed step and then flush telemetry and debug
 * tracking for this level.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.cimulink.game.graph.CimulinkGraphSavedData;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkLevelRuntime {
    /**
     * Every game tick advances the runtime by this fixed step of 1.0, independent of the time step
     * passed to tickPhysicsControl.
     */
    private static final double DEFAULT_TIME_STEP = 1.0;

    private final ServerLevel level;
    private final CimulinkWorldRuntime runtime;
    /**
     * Becomes true once saved data has been loaded; while the level's saved data is not ready it
     * stays false, so each later call retries the load.
     */
    private boolean graphHydrated;

    public CimulinkLevelRuntime(ServerLevel level, ComponentRegistry registry) {
        if (level == null) {
            throw new IllegalArgumentException("Cimulink level runtime requires a level");
        }
        this.level = level;
        this.runtime = new CimulinkWorldRuntime(registry);
        // Hydrates at construction when possible; if saved data is not ready yet, the flag stays
        // false and later calls retry.
        ensureHydrated();
    }

    public ServerLevel level() {
        return level;
    }

    public CimulinkWorldRuntime runtime() {
        return runtime;
    }

    public void registerEndpoint(CimulinkEndpoint endpoint) {
        ensureHydrated();
        runtime.registerEndpoint(endpoint);
        // persistSavedGraph does nothing while hydration is still pending, so such a change lives
        // only in the runtime until hydration merges it and writes it back.
        persistSavedGraph();
        runtime.circuitLayerWatchService()
                .invalidateEndpoint(level, runtime, endpoint.id(), "Circuit endpoint changed");
    }

    public void refreshEndpoint(CimulinkEndpoint endpoint) {
        ensureHydrated();
        runtime.refreshEndpoint(endpoint);
        persistSavedGraph();
        runtime.circuitLayerWatchService()
                .invalidateEndpoint(level, runtime, endpoint.id(), "Circuit definition changed");
    }

    public void unregisterEndpoint(EndpointId endpointId) {
        ensureHydrated();
        runtime.unregisterEndpoint(endpointId);
        persistSavedGraph();
        runtime.circuitLayerWatchService()
                .invalidateEndpoint(level, runtime, endpointId, "Circuit endpoint is not loaded");
    }

    /**
     * A null id is ignored; otherwise this uses the shared tombstone path with a fixed reason and
     * drops the returned list.
     */
    public void tombstoneEndpoint(EndpointId endpointId) {
        if (endpointId == null) {
            return;
        }
        tombstoneEndpoints(List.of(endpointId), "Circuit endpoint was removed");
    }

    /**
     * Returns only the ids the runtime actually tombstoned; when there are none, nothing is
     * persisted or invalidated and an empty list comes back.
     */
    public List<EndpointId> tombstoneEndpoints(Collection<EndpointId> endpointIds, String reason) {
        ensureHydrated();
        List<EndpointId> tombstoned = runtime.tombstoneEndpoints(endpointIds);
        if (tombstoned.isEmpty()) {
            return List.of();
        }
        persistSavedGraph();
        // A null or blank reason falls back to the default text, so every invalidation carries a
        // message; for example a reason of only spaces becomes "Circuit endpoint was removed".
        String safeReason = reason == null || reason.isBlank() ? "Circuit endpoint was removed" : reason;
        tombstoned.forEach(endpointId -> runtime.circuitLayerWatchService()
                .invalidateEndpoint(level, runtime, endpointId, safeReason));
        return tombstoned;
    }

    /**
     * Hydration runs before the null check; the ids come from the saved graph's record of
     * endpoints on the body and then go through the shared tombstone path.
     */
    public List<EndpointId> tombstoneEndpointsOnBody(BodyId bodyId) {
        ensureHydrated();
        if (bodyId == null) {
            return List.of();
        }
        return tombstoneEndpoints(runtime.savedGraph().endpointIdsOnBody(bodyId), "Physics body was removed");
    }

    /**
     * Unlike tombstoning, removing plant ports here neither persists the saved graph nor
     * invalidates watchers.
     */
    public List<EndpointId> removePlantPortsOnBody(BodyId bodyId) {
        ensureHydrated();
        return runtime.removePlantPortsOnBody(bodyId);
    }

    /**
     * Plant port calls skip hydration and persistence and go straight to the world runtime.
     */
    public void registerPlantPort(PlantPort port) {
        runtime.registerPlantPort(port);
    }

    public void refreshPlantPort(PlantPort port) {
        runtime.refreshPlantPort(port);
    }

    public void unregisterPlantPort(EndpointId endpointId) {
        runtime.unregisterPlantPort(endpointId);
    }

    public LinkRecord connect(EndpointPortRef from, EndpointPortRef to) {
        ensureHydrated();
        LinkRecord link = runtime.connect(from, to);
        persistSavedGraph();
        return link;
    }

    public Optional<LinkRecord> disconnect(LinkId linkId) {
        ensureHydrated();
        Optional<LinkRecord> disconnected = runtime.disconnect(linkId);
        // Persists only when a link was actually removed; an unknown id leaves saved data
        // untouched.
        disconnected.ifPresent(ignored -> persistSavedGraph());
        return disconnected;
    }

    public void tickGame() {
        ensureHydrated();
        runtime.tickGame(DEFAULT_TIME_STEP);
        // The flushes run after the runtime tick, so telemetry and debug tracking see the state
        // this tick produced.
        runtime.telemetryService().flushGameTick(level, runtime);
        runtime.luacuitDebugTrackService().flushGameTick(level, runtime);
    }

    public void flushPendingNetworks() {
        ensureHydrated();
        runtime.flushPendingNetworks();
    }

    public void tickPhysicsControl(double timeStep, long sequence) {
        ensureHydrated();
        runtime.tickPhysicsControl(timeStep, sequence);
    }

    public void enqueueTopologyChange(ConstraintTopologyContext context) {
        ensureHydrated();
        runtime.enqueueTopologyChange(context);
    }

    /**
     * Loads the saved graph at most once. If the runtime already held graph state from before
     * saved data was ready, the saved endpoints and links are merged in and the combined graph is
     * written back at once; otherwise the runtime graph is simply replaced by the saved one.
     */
    private void ensureHydrated() {
        if (graphHydrated) {
            return;
        }
        Optional<CimulinkGraphSavedData> savedData = CimulinkGraphSavedData.getIfReady(level);
        if (savedData.isEmpty()) {
            return;
        }
        boolean hadRuntimeState = !runtime.savedGraphEmpty();
        if (hadRuntimeState) {
            runtime.mergeSavedGraph(savedData.get().endpoints(), savedData.get().links());
        } else {
            runtime.replaceSavedGraph(savedData.get().endpoints(), savedData.get().links());
        }
        // The flag must be set before persisting, because persistSavedGraph calls ensureHydrated
        // while the flag is false, which would merge and persist again without end.
        graphHydrated = true;
        if (hadRuntimeState) {
            persistSavedGraph();
        }
    }

    /**
     * Copies the runtime graph into the level's saved data and only then prunes tombstones from
     * the runtime graph, so the copy is taken with tombstones still in place.
     */
    private void persistSavedGraph() {
        if (!graphHydrated) {
            ensureHydrated();
            if (!graphHydrated) {
                return;
            }
        }
        // If saved data is unavailable at this point, nothing is written and no tombstones are
        // pruned.
        CimulinkGraphSavedData.getIfReady(level).ifPresent(savedData -> {
            savedData.replaceFrom(runtime.savedGraph());
            runtime.savedGraph().pruneTombstones();
        });
    }
}
