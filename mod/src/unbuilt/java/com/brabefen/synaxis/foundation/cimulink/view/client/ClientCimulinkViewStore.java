/*
 * Keeps the client's latest Cimulink view snapshot for each ViewScope and answers port and
 * endpoint lookups against them. update replaces or removes a scope's snapshot, first passing the
 * previous and new snapshots to CimulinkWirePulseTracker, then notifies that scope's listeners.
 * listen registers a consumer and replays the current snapshot at once. Lookups walk the scopes in
 * fixed orders: hover picking tries LOOKING_AT first, while visiblePort and visibleSnapshot prefer
 * NEARBY. All state lives in static maps that these methods share.
 */
package com.brabefen.synaxis.foundation.cimulink.view.client;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.view.CimulinkViewSnapshot;
import com.brabefen.synaxis.foundation.cimulink.view.ViewScope;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ClientCimulinkViewStore {

    /**
     * hoveredPort returns the first scope with a hit, even if a later scope holds a closer port.
     */
    private static final List<ViewScope> INTERACTION_PRIORITY = List.of(
            ViewScope.LOOKING_AT,
            ViewScope.NEARBY
    );
    /**
     * Same order as the one hard-coded in visibleSnapshot, so both return the NEARBY view whenever
     * it exists.
     */
    private static final List<ViewScope> VISIBLE_PRIORITY = List.of(
            ViewScope.NEARBY,
            ViewScope.LOOKING_AT
    );

    /**
     * At most one snapshot per scope, replaced as a whole on each non-empty update.
     */
    private static final Map<ViewScope, CimulinkViewSnapshot> SNAPSHOTS = new LinkedHashMap<>();
    /**
     * Listeners are kept in registration order; a scope's entry is dropped once its last listener
     * unsubscribes.
     */
    private static final Map<ViewScope, List<Consumer<CimulinkViewSnapshot>>> LISTENERS = new LinkedHashMap<>();

    private ClientCimulinkViewStore() {
    }

    public static void update(CimulinkViewSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // An endpoint-less snapshot acts as a clear for its scope. Listeners still receive it, but
        // the pulse tracker is not told.
        if (snapshot.endpoints().isEmpty()) {
            SNAPSHOTS.remove(snapshot.scope());
            notifyListeners(snapshot);
            return;
        }
        // The previous snapshot (null on the first update for a scope) must be read before put
        // overwrites it.
        CimulinkWirePulseTracker.onSnapshotUpdated(SNAPSHOTS.get(snapshot.scope()), snapshot);
        SNAPSHOTS.put(snapshot.scope(), snapshot);
        notifyListeners(snapshot);
    }

    public static Optional<CimulinkViewSnapshot> snapshot(ViewScope scope) {
        return Optional.ofNullable(SNAPSHOTS.get(scope));
    }

    public static AutoCloseable listen(ViewScope scope, Consumer<CimulinkViewSnapshot> listener) {
        // A null scope or listener registers nothing and gets a handle whose close does nothing.
        if (scope == null || listener == null) {
            return () -> {
            };
        }
        // Registering the same listener twice adds two entries, and each close removes only one of
        // them.
        LISTENERS.computeIfAbsent(scope, ignored -> new ArrayList<>()).add(listener);
        CimulinkViewSnapshot current = SNAPSHOTS.get(scope);
        if (current != null) {
            // The replay runs synchronously, before the caller receives the close handle.
            listener.accept(current);
        }
        return () -> removeListener(scope, listener);
    }

    public static Optional<CimulinkViewSnapshot> visibleSnapshot() {
        CimulinkViewSnapshot nearby = SNAPSHOTS.get(ViewScope.NEARBY);
        if (nearby != null) {
            return Optional.of(nearby);
        }
        return Optional.ofNullable(SNAPSHOTS.get(ViewScope.LOOKING_AT));
    }

    public static void clear() {
        // Listeners stay registered and are not notified, so they keep whatever snapshot they last
        // received.
        SNAPSHOTS.clear();
    }

    private static void notifyListeners(CimulinkViewSnapshot snapshot) {
        List<Consumer<CimulinkViewSnapshot>> listeners = LISTENERS.get(snapshot.scope());
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        // Copy so listeners may unsubscribe while being notified
        List.copyOf(listeners).forEach(listener -> listener.accept(snapshot));
    }

    private static void removeListener(ViewScope scope, Consumer<CimulinkViewSnapshot> listener) {
        List<Consumer<CimulinkViewSnapshot>> listeners = LISTENERS.get(scope);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            LISTENERS.remove(scope);
        }
    }

    public static Optional<CimulinkViewSnapshot.EndpointSummary> endpointAt(ViewScope scope, BlockPos pos) {
        return endpointAt(scope, pos, Optional.empty());
    }

    /**
     * Matches endpoints by exact block position. When a body is given, only an endpoint on that
     * body matches, with no fallback to unattached endpoints. A null Optional is treated as empty.
     */
    public static Optional<CimulinkViewSnapshot.EndpointSummary> endpointAt(
            ViewScope scope,
            BlockPos pos,
            Optional<BodyId> bodyId
    ) {
        if (pos == null) {
            return Optional.empty();
        }
        Optional<BodyId> normalizedBody = bodyId == null ? Optional.empty() : bodyId;
        return snapshot(scope).flatMap(view -> {
            List<CimulinkViewSnapshot.EndpointSummary> candidates = view.endpoints().stream()
                    .filter(endpoint -> endpoint.pos().equals(pos))
                    .toList();
            if (normalizedBody.isPresent()) {
                BodyId expectedBody = normalizedBody.orElseThrow();
                return candidates.stream()
                        .filter(endpoint -> endpoint.bodyId().map(expectedBody::equals).orElse(false))
                        .findFirst();
            }
            // Without a body, prefer an endpoint not attached to any body
            return candidates.stream()
                    .filter(endpoint -> endpoint.bodyId().isEmpty())
                    .findFirst()
                    .or(() -> candidates.stream().findFirst());
        });
    }

    public static Optional<HoveredPort> hoveredPort(BlockPos pos, Vec3 samplePoint) {
        return hoveredPort(pos, Optional.empty(), samplePoint);
    }

    /**
     * For each scope, takes the endpoint at pos and scores each of its ports by squared distance,
     * keeping the smallest. An endpoint with no ports yields empty, and the search moves on to the
     * next scope.
     */
    public static Optional<HoveredPort> hoveredPort(BlockPos pos, Optional<BodyId> bodyId, Vec3 samplePoint) {
        if (pos == null || samplePoint == null) {
            return Optional.empty();
        }
        Optional<BodyId> normalizedBody = bodyId == null ? Optional.empty() : bodyId;
        for (ViewScope scope : INTERACTION_PRIORITY) {
            CimulinkViewSnapshot snapshot = SNAPSHOTS.get(scope);
            if (snapshot == null) {
                continue;
            }
            Optional<HoveredPort> hovered = endpointAt(scope, pos, normalizedBody)
                    .flatMap(endpoint -> endpoint.allPorts().stream()
                            .map(port -> hoveredPort(snapshot, endpoint, port, samplePoint))
                            .min(Comparator.comparingDouble(HoveredPort::distanceSq)));
            if (hovered.isPresent()) {
                return hovered;
            }
        }
        return Optional.empty();
    }

    /**
     * Ports are matched by exact name, and the first match in allPorts is used. A NEARBY match
     * wins over LOOKING_AT.
     */
    public static Optional<VisiblePort> visiblePort(EndpointId endpointId, String portName) {
        if (endpointId == null || portName == null) {
            return Optional.empty();
        }
        for (ViewScope scope : VISIBLE_PRIORITY) {
            CimulinkViewSnapshot snapshot = SNAPSHOTS.get(scope);
            if (snapshot == null) {
                continue;
            }
            Optional<VisiblePort> visible = snapshot.endpoint(endpointId)
                    .flatMap(endpoint -> endpoint.allPorts().stream()
                            .filter(port -> port.name().equals(portName))
                            .findFirst()
                            .map(port -> new VisiblePort(snapshot, endpoint, port)));
            if (visible.isPresent()) {
                return visible;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the model-space anchor on the endpoint's block and, unlike HoveredPort.worldPos,
     * does not go through CimulinkRenderAnchorResolver.
     */
    public static Optional<Vec3> worldPosition(CimulinkViewSnapshot snapshot, EndpointId endpointId, String portName) {
        if (snapshot == null || endpointId == null || portName == null) {
            return Optional.empty();
        }
        return snapshot.endpoint(endpointId)
                .flatMap(endpoint -> endpoint.allPorts().stream()
                        .filter(port -> port.name().equals(portName))
                        .findFirst()
                        .map(port -> port.anchor().toWorld(endpoint.pos())));
    }

    private static HoveredPort hoveredPort(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port,
            Vec3 modelSamplePoint
    ) {
        Vec3 modelPos = port.anchor().toWorld(endpoint.pos());
        // A partial tick of 1.0F resolves the anchor at the end of the current tick. If resolution
        // is empty, the model position stands in, so worldPos always has a value.
        Vec3 worldPos = CimulinkRenderAnchorResolver.resolve(snapshot, endpoint, port, 1.0F)
                .map(CimulinkRenderAnchorResolver.ResolvedPortAnchor::worldPos)
                .orElse(modelPos);
        // Distance is measured in model space, the world position is only carried along
        return new HoveredPort(
                snapshot,
                endpoint,
                port,
                worldPos,
                modelPos.distanceToSqr(modelSamplePoint)
        );
    }

    /**
     * distanceSq is squared, so compare it with a squared radius: a 0.5 radius means a threshold
     * of 0.25.
     */
    public record HoveredPort(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port,
            Vec3 worldPos,
            double distanceSq
    ) {
    }

    /**
     * The snapshot the port was found in is carried along, so callers can read that view's scope
     * and other data.
     */
    public record VisiblePort(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port
    ) {
    }
}
