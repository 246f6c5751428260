/*
 * Binds a world runtime to one server level and keeps its endpoint and link graph in step with the
 * level's saved graph data. Each operation first tries to hydrate from the saved data, which may
 * not be ready yet; once it is, the graph is loaded a single time. Endpoint and link changes are
 * written back afterwards, while plant port changes and ticks touch only the runtime.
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
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyContext;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkLevelRuntime {
    /**
     * Game ticks always advance by this step; physics control ticks use the step the caller
     * passes.
     */
    private static final double DEFAULT_TIME_STEP = 1.0D;
    private final ServerLevel level;
    private final CimulinkWorldRuntime runtime;
    /**
     * Set once hydration succeeds and never cleared, so the saved graph is loaded at most once per
     * instance.
     */
    private boolean graphHydrated;

    public CimulinkLevelRuntime(ServerLevel level, ComponentRegistry registry) {
        if (level == null) {
            throw new IllegalArgumentException("Cimulink level runtime requires a level");
        }
        this.level = level;
        this.runtime = new CimulinkWorldRuntime(registry);
        // May find no saved data yet; later calls retry.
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
        // Written after the runtime change. It is skipped while the saved data is not ready, and
        // the change then stays in the runtime until a later merge writes it back.
        persistSavedGraph();
    }

    public void refreshEndpoint(CimulinkEndpoint endpoint) {
        ensureHydrated();
        runtime.refreshEndpoint(endpoint);
        persistSavedGraph();
    }

    public void unregisterEndpoint(EndpointId endpointId) {
        ensureHydrated();
        runtime.unregisterEndpoint(endpointId);
        persistSavedGraph();
    }

    /**
     * Plant ports are neither hydrated nor persisted.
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
        // Saved data is rewritten only when a link was actually removed.
        disconnected.ifPresent(ignored -> persistSavedGraph());
        return disconnected;
    }

    public void tickGame() {
        ensureHydrated();
        runtime.tickGame(DEFAULT_TIME_STEP);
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

    private void ensureHydrated() {
        if (graphHydrated) {
            return;
        }
        Optional<CimulinkGraphSavedData> savedData = CimulinkGraphSavedData.getIfReady(level);
        if (savedData.isEmpty()) {
            return;
        }
        // State registered before the saved data was ready is merged in and written back
        boolean hadRuntimeState = !runtime.savedGraphEmpty();
        // Merging keeps endpoints and links registered early alongside the saved ones; otherwise
        // the saved graph replaces the empty runtime graph.
        if (hadRuntimeState) {
            runtime.mergeSavedGraph(savedData.get().endpoints(), savedData.get().links());
        } else {
            runtime.replaceSavedGraph(savedData.get().endpoints(), savedData.get().links());
        }
        // Set before persisting, because persistSavedGraph calls back into ensureHydrated while
        // the flag is false, which would merge again and recurse.
        graphHydrated = true;
        // After a plain replace the runtime already matches the saved data, so only a merge is
        // written back.
        if (hadRuntimeState) {
            persistSavedGraph();
        }
    }

    /**
     * Makes one more hydration attempt and writes nothing if the saved data is still not ready.
     */
    private void persistSavedGraph() {
        if (!graphHydrated) {
            ensureHydrated();
            if (!graphHydrated) {
                return;
            }
        }
        CimulinkGraphSavedData.getIfReady(level)
                .ifPresent(savedData -> savedData.replaceFrom(runtime.savedGraph()));
    }
}
