/*
 * A static client cache holding the latest view snapshot for each ViewScope, with per-scope
 * listeners. update stores or removes snapshots, passes the old and new snapshot to the wire pulse
 * tracker, and notifies that scope's listeners. The lookups search scopes in fixed priority lists:
 * endpoint by id, endpoint at a block, the port nearest a sample point, a named port, and a ray
 * pick against drawn wires. Port and wire positions go through CimulinkRenderAnchorResolver where
 * possible, so picks follow where things are rendered.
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
     * Hover picking searches LOOKING_AT before NEARBY and ignores UI.
     */
    private static final List<ViewScope> INTERACTION_PRIORITY = List.of(ViewScope.LOOKING_AT, ViewScope.NEARBY);
    /**
     * Endpoint lookup by id is the only search that also falls back to the UI scope.
     */
    private static final List<ViewScope> ENDPOINT_PRIORITY = List.of(ViewScope.LOOKING_AT, ViewScope.NEARBY, ViewScope.UI);
    /**
     * Visible lookups prefer NEARBY over LOOKING_AT, matching visibleSnapshot().
     */
    private static final List<ViewScope> VISIBLE_PRIORITY = List.of(ViewScope.NEARBY, ViewScope.LOOKING_AT);
    private static final Map<ViewScope, CimulinkViewSnapshot> SNAPSHOTS = new LinkedHashMap<>();
    private static final Map<ViewScope, List<Consumer<CimulinkViewSnapshot>>> LISTENERS = new LinkedHashMap<>();

    private ClientCimulinkViewStore() {
    }

    public static void update(CimulinkViewSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // An empty snapshot removes the scope's entry and skips the pulse tracker, but listeners
        // still receive it so they can clear their state.
        if (snapshot.endpoints().isEmpty()) {
            SNAPSHOTS.remove(snapshot.scope());
            notifyListeners(snapshot);
            return;
        }
        // The tracker gets the previous snapshot, which may be null, before it is replaced.
        CimulinkWirePulseTracker.onSnapshotUpdated(SNAPSHOTS.get(snapshot.scope()), snapshot);
        SNAPSHOTS.put(snapshot.scope(), snapshot);
        notifyListeners(snapshot);
    }

    public static Optional<CimulinkViewSnapshot> snapshot(ViewScope scope) {
        return Optional.ofNullable(SNAPSHOTS.get(scope));
    }

    public static AutoCloseable listen(ViewScope scope, Consumer<CimulinkViewSnapshot> listener) {
        if (scope == null || listener == null) {
            return () -> {
            };
        }
        // A new listener immediately receives the current snapshot if there is one, so it does not
        // wait for the next update.
        LISTENERS.computeIfAbsent(scope, ignored -> new ArrayList<>()).add(listener);
        CimulinkViewSnapshot current = SNAPSHOTS.get(scope);
        if (current != null) {
            listener.accept(current);
        }
        return () -> removeListener(scope, listener);
    }

    public static Optional<CimulinkViewSnapshot> visibleSnapshot() {
        CimulinkViewSnapshot nearby = SNAPSHOTS.get(ViewScope.NEARBY);
        // NEARBY wins whenever it exists, even if a LOOKING_AT snapshot is also stored.
        if (nearby != null) {
            return Optional.of(nearby);
        }
        return Optional.ofNullable(SNAPSHOTS.get(ViewScope.LOOKING_AT));
    }

    public static Optional<CimulinkViewSnapshot.EndpointSummary> endpoint(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        // Returns the endpoint from the first scope that contains it.
        for (ViewScope scope : ENDPOINT_PRIORITY) {
            CimulinkViewSnapshot snapshot = SNAPSHOTS.get(scope);
            if (snapshot == null) {
                continue;
            }
            Optional<CimulinkViewSnapshot.EndpointSummary> endpoint = snapshot.endpoint(endpointId);
            if (endpoint.isPresent()) {
                return endpoint;
            }
        }
        return Optional.empty();
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }

    private static void notifyListeners(CimulinkViewSnapshot snapshot) {
        List<Consumer<CimulinkViewSnapshot>> listeners = LISTENERS.get(snapshot.scope());
        if (listeners == null || listeners.isEmpty()) {
            return;
        }
        List.copyOf(listeners).forEach(listener -> listener.accept(snapshot));
    }

    private static void removeListener(ViewScope scope, Consumer<CimulinkViewSnapshot> listener) {
        List<Consumer<CimulinkViewSnapshot>> listeners = LISTENERS.get(scope);
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        // Empty lists are dropped, so notifyListeners finds null for scopes with no listeners.
        if (listeners.isEmpty()) {
            LISTENERS.remove(scope);
        }
    }

    public static Optional<CimulinkViewSnapshot.EndpointSummary> endpointAt(ViewScope scope, BlockPos pos) {
        return endpointAt(scope, pos, Optional.empty());
    }

    public static Optional<CimulinkViewSnapshot.EndpointSummary> endpointAt(ViewScope scope, BlockPos pos, Optional<BodyId> bodyId) {
        if (pos == null) {
            return Optional.empty();
        }
        // A null Optional is treated like an empty one.
        Optional<BodyId> normalizedBody = bodyId == null ? Optional.empty() : bodyId;
        return snapshot(scope).flatMap(view -> {
            List<CimulinkViewSnapshot.EndpointSummary> candidates = view.endpoints().stream()
                    .filter(endpoint -> endpoint.pos().equals(pos))
                    .toList();
            // With a body requested, only endpoints on that exact body match. There is no fallback
            // to endpoints without a body.
            if (normalizedBody.isPresent()) {
                BodyId expectedBody = normalizedBody.orElseThrow();
                return candidates.stream()
                        .filter(endpoint -> endpoint.bodyId().map(expectedBody::equals).orElse(false))
                        .findFirst();
            }
            // Without a body, an endpoint not on any body is preferred, otherwise the first
            // endpoint at the position is taken. For example, if one endpoint at the position is
            // on body X and another has no body, the latter is returned; if only the body X one
            // exists, it is returned.
            return candidates.stream()
                    .filter(endpoint -> endpoint.bodyId().isEmpty())
                    .findFirst()
                    .or(() -> candidates.stream().findFirst());
        });
    }

    public static Optional<HoveredPort> hoveredPort(BlockPos pos, Vec3 samplePoint) {
        return hoveredPort(pos, Optional.empty(), samplePoint);
    }

    public static Optional<HoveredPort> hoveredPort(BlockPos pos, Optional<BodyId> bodyId, Vec3 samplePoint) {
        if (pos == null || samplePoint == null) {
            return Optional.empty();
        }
        Optional<BodyId> normalizedBody = bodyId == null ? Optional.empty() : bodyId;
        // Within each scope the port with the smallest distanceSq to the sample point is picked.
        // The first scope that yields any port wins, even if a later scope has a closer one.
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

    public static Optional<VisiblePort> visiblePort(EndpointId endpointId, String portName) {
        if (endpointId == null || portName == null) {
            return Optional.empty();
        }
        for (ViewScope scope : VISIBLE_PRIORITY) {
            CimulinkViewSnapshot snapshot = SNAPSHOTS.get(scope);
            if (snapshot == null) {
                continue;
            }
            // Only the first port with a matching name on the endpoint is considered.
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

    public static Optional<Vec3> worldPosition(CimulinkViewSnapshot snapshot, EndpointId endpointId, String portName) {
        if (snapshot == null || endpointId == null || portName == null) {
            return Optional.empty();
        }
        // Uses the snapshot anchor and endpoint position only, without the render resolver's
        // interpolated transform.
        return snapshot.endpoint(endpointId)
                .flatMap(endpoint -> endpoint.allPorts().stream()
                        .filter(port -> port.name().equals(portName))
                        .findFirst()
                        .map(port -> port.anchor().toWorld(endpoint.pos())));
    }

    public static Optional<HoveredPort> hoveredWirePort(Vec3 rayStart, Vec3 rayEnd, float partialTicks) {
        // A ray shorter than 1e-6 blocks has no usable direction and picks nothing.
        if (rayStart == null || rayEnd == null || rayStart.distanceToSqr(rayEnd) < 1e-12) {
            return Optional.empty();
        }
        CimulinkViewSnapshot snapshot = visibleSnapshot().orElse(null);
        if (snapshot == null) {
            return Optional.empty();
        }
        HoveredPort best = null;
        // Each link whose two ends both resolve is sampled as Bézier points, and each point is
        // measured against the ray segment. Only a strictly smaller distance replaces best, so
        // ties keep the earliest point.
        for (CimulinkViewSnapshot.LinkSummary link : snapshot.links()) {
            Optional<CimulinkRenderAnchorResolver.ResolvedPortAnchor> from = CimulinkRenderAnchorResolver.resolve(snapshot, link.fromEndpointId(), link.fromPort(), partialTicks);
            Optional<CimulinkRenderAnchorResolver.ResolvedPortAnchor> to = CimulinkRenderAnchorResolver.resolve(snapshot, link.toEndpointId(), link.toPort(), partialTicks);
            if (from.isEmpty() || to.isEmpty()) {
                continue;
            }
            List<Vec3> points = CimulinkRenderPrimitives.bezierWirePoints(from.get(), to.get());
            for (int i = 0; i < points.size(); i++) {
                double distanceSq = distancePointToSegmentSq(points.get(i), rayStart, rayEnd);
                if (best == null || distanceSq < best.distanceSq()) {
                    // wireT is the point's fraction along the wire, and points up to the midpoint
                    // choose the from port. For example, with 5 points, i=2 gives 0.5 and picks
                    // from, while i=3 gives 0.75 and picks to.
                    double wireT = points.size() <= 1 ? 0.0D : (double) i / (points.size() - 1);
                    CimulinkRenderAnchorResolver.ResolvedPortAnchor anchor = wireT <= 0.5D ? from.get() : to.get();
                    // The reported position is the chosen port's anchor, not the wire point that
                    // was hit.
                    best = new HoveredPort(snapshot, anchor.endpoint(), anchor.port(), anchor.worldPos(), distanceSq);
                }
            }
        }
        return Optional.ofNullable(best);
    }

    private static HoveredPort hoveredPort(CimulinkViewSnapshot snapshot, CimulinkViewSnapshot.EndpointSummary endpoint, CimulinkViewSnapshot.PortSummary port, Vec3 modelSamplePoint) {
        // Distance is measured between the model-space anchor and the sample point, so the caller
        // must give the sample point in that same model space.
        Vec3 modelPos = port.anchor().toWorld(endpoint.pos());
        // The reported worldPos uses the resolver at partial tick 1.0 and falls back to the model
        // position when resolution fails.
        Vec3 worldPos = CimulinkRenderAnchorResolver.resolve(snapshot, endpoint, port, 1.0F)
                .map(CimulinkRenderAnchorResolver.ResolvedPortAnchor::worldPos)
                .orElse(modelPos);
        return new HoveredPort(snapshot, endpoint, port, worldPos, modelPos.distanceToSqr(modelSamplePoint));
    }

    public record HoveredPort(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port,
            Vec3 worldPos,
            double distanceSq
    ) {
    }

    public record VisiblePort(
            CimulinkViewSnapshot snapshot,
            CimulinkViewSnapshot.EndpointSummary endpoint,
            CimulinkViewSnapshot.PortSummary port
    ) {
    }

    /**
     * Returns the squared distance from a point to segment ab by projecting onto the segment and
     * clamping t to [0,1]. For example, with a=(0,0,0), b=(2,0,0) and point (3,1,0), t=1.5 clamps
     * to 1, the nearest point is (2,0,0), and the result is 2.
     */
    private static double distancePointToSegmentSq(Vec3 point, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        double lengthSq = ab.lengthSqr();
        // A zero-length segment has no direction, so the distance to a is used instead.
        if (lengthSq < 1e-12) {
            return point.distanceToSqr(a);
        }
        double t = clamp(point.subtract(a).dot(ab) / lengthSq, 0.0D, 1.0D);
        return point.distanceToSqr(a.add(ab.scale(t)));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
