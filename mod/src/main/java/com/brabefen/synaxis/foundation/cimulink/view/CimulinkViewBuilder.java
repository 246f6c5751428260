/*
 * Builds read-only circuit view snapshots for display, for five scopes: a focus endpoint with what
 * it connects to, one endpoint alone, endpoints near a block, one body, or a body cluster. Each
 * scope first picks a set of endpoint ids. snapshot then turns each live one into a summary with
 * port values, anchors, facing and network diagnostics, and adds the non-tombstoned links whose
 * ends are both included. The focus and nearby scopes grow their seeds through
 * collectIncludedEndpoints, while the body scopes only filter endpoints by body. A null runtime or
 * key gives an empty snapshot at tick 0, and a missing focus or an empty selection gives one at
 * the current tick.
 */
package com.brabefen.synaxis.foundation.cimulink.view;

import com.brabefen.synaxis.content.blocks.cimulink.CimulinkEndpointBlock;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.CimulinkCircuitNbt;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkRecord;
import com.brabefen.synaxis.foundation.cimulink.game.graph.LinkState;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkLevelRuntime;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkNetworkRuntime;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Holds static methods only, and the private constructor keeps it from being instantiated.
 */
public final class CimulinkViewBuilder {
    public static final int NEARBY_DEBUG_RADIUS = 16;

    private CimulinkViewBuilder() {
    }

    /**
     * Includes the focus, every endpoint of its network, and any live endpoint reachable through
     * saved links, so the view can show the whole connected circuit.
     */
    public static CimulinkViewSnapshot snapshotForFocus(
        CimulinkLevelRuntime levelRuntime,
        EndpointId focusEndpointId,
        ViewScope scope
    ) {
        if (levelRuntime == null || focusEndpointId == null) {
            // With no runtime there is no tick to read, so 0 is reported.
            return CimulinkViewSnapshot.empty(scope, 0);
        }
        // One endpoint map is taken here and passed down, so inclusion, summaries and link
        // filtering all test liveness against the same set.
        Map<EndpointId, CimulinkEndpoint> liveEndpoints = levelRuntime.runtime().endpoints().snapshot();
        CimulinkEndpoint focus = liveEndpoints.get(focusEndpointId);
        if (focus == null) {
            return CimulinkViewSnapshot.empty(scope, levelRuntime.runtime().tick());
        }
        Set<EndpointId> included = collectIncludedEndpoints(levelRuntime, focus.id(), liveEndpoints);
        return snapshot(levelRuntime, scope, Optional.of(focus.id()), included, liveEndpoints);
    }

    /**
     * Passes a set holding only the focus, so a link can only appear in the result if both of its
     * ends are this endpoint.
     */
    public static CimulinkViewSnapshot snapshotForEndpointOnly(
        CimulinkLevelRuntime levelRuntime,
        EndpointId focusEndpointId,
        ViewScope scope
    ) {
        if (levelRuntime == null || focusEndpointId == null) {
            return CimulinkViewSnapshot.empty(scope, 0);
        }
        Map<EndpointId, CimulinkEndpoint> liveEndpoints = levelRuntime.runtime().endpoints().snapshot();
        CimulinkEndpoint focus = liveEndpoints.get(focusEndpointId);
        if (focus == null) {
            return CimulinkViewSnapshot.empty(scope, levelRuntime.runtime().tick());
        }
        return snapshot(levelRuntime, scope, Optional.of(focus.id()), Set.of(focus.id()), liveEndpoints);
    }

    /**
     * Every live endpoint whose world center lies within radius of the center block's middle
     * becomes a seed. Example: center (0,0,0) gives (0.5,0.5,0.5), and an endpoint at block
     * (3,0,4) sits at (3.5,0.5,4.5), a squared distance of 9+0+16=25, so it is included at radius
     * 5 because the bound is inclusive.
     */
    public static CimulinkViewSnapshot snapshotNearby(CimulinkLevelRuntime levelRuntime, BlockPos center, int radius) {
        if (levelRuntime == null || center == null) {
            return CimulinkViewSnapshot.empty(ViewScope.NEARBY, 0);
        }
        Map<EndpointId, CimulinkEndpoint> liveEndpoints = levelRuntime.runtime().endpoints().snapshot();
        Vector3d worldCenter = blockCenter(center);
        // LinkedHashSet keeps the map's iteration order, which later fixes the order of summaries
        // and which endpoint wins a distance tie.
        Set<EndpointId> seeds = liveEndpoints.values().stream()
            .filter(endpoint -> withinRadius(endpointWorldCenter(levelRuntime, endpoint), worldCenter, radius))
            .map(CimulinkEndpoint::id)
            .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (seeds.isEmpty()) {
            return CimulinkViewSnapshot.empty(ViewScope.NEARBY, levelRuntime.runtime().tick());
        }

        Set<EndpointId> included = new LinkedHashSet<>();
        // Seeds in the same network produce overlapping sets, and the set union drops the repeats.
        for (EndpointId seed : seeds) {
            included.addAll(collectIncludedEndpoints(levelRuntime, seed, liveEndpoints));
        }
        // Every live endpoint inside the radius is already a seed, and any other included endpoint
        // lies farther out, so the nearest included endpoint is always a seed.
        Optional<EndpointId> focus = nearestEndpointId(levelRuntime, included, liveEndpoints, worldCenter);
        return snapshot(levelRuntime, ViewScope.NEARBY, focus, included, liveEndpoints);
    }

    public static CimulinkViewSnapshot snapshotForBody(CimulinkLevelRuntime levelRuntime, BodyId bodyId) {
        // A null body still yields a scope, LOOKING_AT, so the empty result carries a usable
        // scope.
        ViewScope scope = bodyId == null ? ViewScope.LOOKING_AT : ViewScope.body(bodyId);
        if (levelRuntime == null || bodyId == null) {
            return CimulinkViewSnapshot.empty(scope, 0);
        }
        return snapshotForBodies(levelRuntime, scope, Set.of(bodyId));
    }

    public static CimulinkViewSnapshot snapshotForCluster(CimulinkLevelRuntime levelRuntime, BodyId rootBodyId) {
        ViewScope scope = rootBodyId == null ? ViewScope.LOOKING_AT : ViewScope.cluster(rootBodyId);
        if (levelRuntime == null || rootBodyId == null) {
            return CimulinkViewSnapshot.empty(scope, 0);
        }
        // The cluster's member bodies come from the game services, and an empty cluster ends early
        // at the current tick.
        Set<BodyId> bodyIds = levelRuntime.runtime().gameServices().clusterBodies(rootBodyId);
        if (bodyIds.isEmpty()) {
            return CimulinkViewSnapshot.empty(scope, levelRuntime.runtime().tick());
        }
        return snapshotForBodies(levelRuntime, scope, bodyIds);
    }

    /**
     * Selects the endpoints whose address names one of the given bodies. Endpoints without a body
     * never match, no link walk is done, and no focus is set.
     */
    private static CimulinkViewSnapshot snapshotForBodies(
        CimulinkLevelRuntime levelRuntime,
        ViewScope scope,
        Set<BodyId> bodyIds
    ) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return CimulinkViewSnapshot.empty(scope, levelRuntime.runtime().tick());
        }
        Map<EndpointId, CimulinkEndpoint> liveEndpoints = levelRuntime.runtime().endpoints().snapshot();
        Set<EndpointId> included = liveEndpoints.values().stream()
            .filter(endpoint -> endpoint.address().bodyId().map(bodyIds::contains).orElse(false))
            .map(CimulinkEndpoint::id)
            .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (included.isEmpty()) {
            return CimulinkViewSnapshot.empty(scope, levelRuntime.runtime().tick());
        }
        return snapshot(levelRuntime, scope, Optional.empty(), included, liveEndpoints);
    }

    /**
     * Breadth-first collection starting from the focus. Each dequeued id scans every saved link
     * record, so the cost grows with included endpoints times links.
     */
    private static Set<EndpointId> collectIncludedEndpoints(
        CimulinkLevelRuntime levelRuntime,
        EndpointId focusEndpointId,
        Map<EndpointId, CimulinkEndpoint> liveEndpoints
    ) {
        Set<EndpointId> included = new LinkedHashSet<>();
        ArrayDeque<EndpointId> queue = new ArrayDeque<>();
        included.add(focusEndpointId);
        queue.add(focusEndpointId);

        // Network members are queued as well, so links leaving any member are also followed. They
        // are not checked for liveness here; snapshot drops the ones that are not live.
        levelRuntime.runtime().networkContaining(focusEndpointId).ifPresent(network ->
            network.endpointIds().forEach(endpointId -> {
                if (included.add(endpointId)) {
                    queue.add(endpointId);
                }
            })
        );

        while (!queue.isEmpty()) {
            EndpointId current = queue.removeFirst();
            for (LinkRecord link : levelRuntime.runtime().savedGraph().linkRecords()) {
                if (link.state() == LinkState.TOMBSTONED || !touches(link, current)) {
                    continue;
                }
                // Takes the far end of the link; for a link from an endpoint to itself this is
                // current again, and the add below then fails.
                EndpointId other = link.from().endpointId().equals(current)
                    ? link.to().endpointId()
                    : link.from().endpointId();
                // Only live endpoints are followed, so a link to a removed endpoint does not
                // extend the walk.
                if (liveEndpoints.containsKey(other) && included.add(other)) {
                    queue.addLast(other);
                }
            }
        }
        return included;
    }

    private static CimulinkViewSnapshot snapshot(
        CimulinkLevelRuntime levelRuntime,
        ViewScope scope,
        Optional<EndpointId> focusEndpointId,
        Set<EndpointId> included,
        Map<EndpointId, CimulinkEndpoint> liveEndpoints
    ) {
        // Ids with no live endpoint are skipped, so the summary list can be shorter than the
        // included set.
        List<CimulinkViewSnapshot.EndpointSummary> endpoints = included.stream()
            .map(liveEndpoints::get)
            .filter(Objects::nonNull)
            .map(endpoint -> endpointSummary(levelRuntime, endpoint))
            .toList();
        return new CimulinkViewSnapshot(
            scope,
            levelRuntime.runtime().tick(),
            focusEndpointId,
            endpoints,
            linkSummaries(levelRuntime, included, liveEndpoints)
        );
    }

    private static List<CimulinkViewSnapshot.LinkSummary> linkSummaries(
        CimulinkLevelRuntime levelRuntime,
        Set<EndpointId> included,
        Map<EndpointId, CimulinkEndpoint> liveEndpoints
    ) {
        // Keeps only links whose two ends are both included and both live, and turns an absent
        // diagnostic into an empty string.
        return levelRuntime.runtime().savedGraph().linkRecords().stream()
            .filter(link -> link.state() != LinkState.TOMBSTONED)
            .filter(link -> included.contains(link.from().endpointId()))
            .filter(link -> included.contains(link.to().endpointId()))
            .filter(link -> liveEndpoints.containsKey(link.from().endpointId()))
            .filter(link -> liveEndpoints.containsKey(link.to().endpointId()))
            .map(link -> new CimulinkViewSnapshot.LinkSummary(
                link.id(),
                link.from().endpointId(),
                link.from().port(),
                link.to().endpointId(),
                link.to().port(),
                link.state(),
                link.diagnostic().orElse("")
            ))
            .toList();
    }

    private static boolean touches(LinkRecord link, EndpointId endpointId) {
        return link.from().endpointId().equals(endpointId) || link.to().endpointId().equals(endpointId);
    }

    private static Optional<EndpointId> nearestEndpointId(
        CimulinkLevelRuntime levelRuntime,
        Set<EndpointId> included,
        Map<EndpointId, CimulinkEndpoint> liveEndpoints,
        Vector3dc center
    ) {
        // Compares squared distances, which order the same as real distances without a square
        // root. On a tie min keeps the earlier endpoint in the set's order.
        return included.stream()
            .map(liveEndpoints::get)
            .filter(Objects::nonNull)
            .min((left, right) -> Double.compare(
                distanceSq(endpointWorldCenter(levelRuntime, left), center),
                distanceSq(endpointWorldCenter(levelRuntime, right), center)
            ))
            .map(CimulinkEndpoint::id);
    }

    private static boolean withinRadius(Vector3dc pos, Vector3dc center, int radius) {
        // The radius is squared in int arithmetic before being widened for the comparison.
        return distanceSq(pos, center) <= radius * radius;
    }

    private static double distanceSq(Vector3dc left, Vector3dc right) {
        double dx = left.x() - right.x();
        double dy = left.y() - right.y();
        double dz = left.z() - right.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private static Vector3d endpointWorldCenter(CimulinkLevelRuntime levelRuntime, CimulinkEndpoint endpoint) {
        // The address position is treated as model space. If the endpoint is on a body with a
        // physics snapshot, it is mapped to world space; otherwise the block center itself is used
        // as the world position.
        Vector3d modelCenter = blockCenter(endpoint.address().pos());
        return endpoint.address().bodyId()
            .flatMap(bodyId -> levelRuntime.runtime().gameServices().bodyPhysics(bodyId))
            .map(snapshot -> snapshot.modelToWorldPosition(modelCenter, new Vector3d()))
            .orElse(modelCenter);
    }

    private static Vector3d blockCenter(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    private static CimulinkViewSnapshot.EndpointSummary endpointSummary(
        CimulinkLevelRuntime levelRuntime,
        CimulinkEndpoint endpoint
    ) {
        Direction facing = facing(levelRuntime, endpoint);
        // Anchors are requested with the schema's port counts, and portSummaries reads them by
        // port position, so anchor i belongs to port i.
        List<CimulinkViewSnapshot.PortAnchorView> inputAnchors = CimulinkEndpointAnchorLayout.inputs(
            facing,
            endpoint.definition().schema().inputs().size()
        );
        List<CimulinkViewSnapshot.PortAnchorView> outputAnchors = CimulinkEndpointAnchorLayout.outputs(
            facing,
            endpoint.definition().schema().outputs().size()
        );
        // Without a network, ports show their default values and diagnostics are empty.
        CimulinkNetworkRuntime network = levelRuntime.runtime()
            .networkContaining(endpoint.id())
            .orElse(null);
        List<CimulinkViewSnapshot.PortSummary> inputs = portSummaries(
            endpoint.definition().schema().inputs(),
            true,
            inputAnchors,
            endpoint,
            network
        );
        List<CimulinkViewSnapshot.PortSummary> outputs = portSummaries(
            endpoint.definition().schema().outputs(),
            false,
            outputAnchors,
            endpoint,
            network
        );
        // Diagnostics belong to the network, so every endpoint in the same network shows the same
        // text.
        String diagnostics = diagnostics(network);
        return new CimulinkViewSnapshot.EndpointSummary(
            endpoint.id(),
            addressSummary(endpoint.address()),
            facing,
            endpoint.displayName(),
            diagnostics,
            inputs,
            outputs
        );
    }

    private static List<CimulinkViewSnapshot.PortSummary> portSummaries(
        List<PortDef> ports,
        boolean input,
        List<CimulinkViewSnapshot.PortAnchorView> anchors,
        CimulinkEndpoint endpoint,
        CimulinkNetworkRuntime network
    ) {
        List<CimulinkViewSnapshot.PortSummary> summaries = new ArrayList<>(ports.size());
        // Each summary carries the current value three ways, as display text, hash signature and
        // NBT tag, plus the default value as a tag for comparison.
        for (int i = 0; i < ports.size(); i++) {
            PortDef port = ports.get(i);
            SignalValue value = signalValue(endpoint, port, input, network);
            summaries.add(new CimulinkViewSnapshot.PortSummary(
                port.name(),
                input,
                port.type().kind().name(),
                format(value),
                previewSignature(value),
                CimulinkCircuitNbt.signalValueToTag(value),
                CimulinkCircuitNbt.signalValueToTag(port.defaultValue()),
                anchors.get(i)
            ));
        }
        return summaries;
    }

    private static SignalValue signalValue(
        CimulinkEndpoint endpoint,
        PortDef port,
        boolean input,
        CimulinkNetworkRuntime network
    ) {
        if (network == null) {
            return port.defaultValue();
        }
        // Falls back to the port default when the network has no value, or when the lookup throws
        // IllegalArgumentException for this endpoint or port name.
        try {
            return input
                ? network.input(endpoint.id(), port.name()).orElse(port.defaultValue())
                : network.output(endpoint.id(), port.name()).orElse(port.defaultValue());
        } catch (IllegalArgumentException ignored) {
            return port.defaultValue();
        }
    }

    private static Direction facing(CimulinkLevelRuntime levelRuntime, CimulinkEndpoint endpoint) {
        BlockPos pos = endpoint.address().pos();
        // Reads the block state at the address position in the level. Any block without the FACING
        // property is shown facing NORTH.
        BlockState state = levelRuntime.level().getBlockState(pos);
        if (state.hasProperty(CimulinkEndpointBlock.FACING)) {
            return state.getValue(CimulinkEndpointBlock.FACING);
        }
        return Direction.NORTH;
    }

    private static String diagnostics(CimulinkNetworkRuntime network) {
        if (network == null) {
            return "";
        }
        // Shows at most the first three diagnostics, each as "severity: message", one per line.
        return network.diagnostics().stream()
            .map(CimulinkViewBuilder::diagnosticLine)
            .limit(3)
            .collect(java.util.stream.Collectors.joining("\n"));
    }

    private static String diagnosticLine(CircuitDiagnostic diagnostic) {
        return diagnostic.severity() + ": " + diagnostic.message();
    }

    private static String format(SignalValue value) {
        // A null value shows as "-" and not as an error, and previewSignature gives it 0.
        if (value == null) {
            return "-";
        }
        return switch (value) {
            case SignalValue.Real real -> formatReal(real.value());
            case SignalValue.Bool bool -> Boolean.toString(bool.value());
            // Composite values reuse formatReal per component; for example a Vec3 of (1, 2.5,
            // -0.12345) shows as "(1.000, 2.500, -0.123)". Pose and Twist recurse into their
            // parts, and a Bundle only shows its field count.
            case SignalValue.Vec3 vec3 -> "(" + formatReal(vec3.x()) + ", " + formatReal(vec3.y()) + ", " + formatReal(vec3.z()) + ")";
            case SignalValue.Quaternion quaternion -> "(" + formatReal(quaternion.x()) + ", " + formatReal(quaternion.y()) + ", "
                + formatReal(quaternion.z()) + ", " + formatReal(quaternion.w()) + ")";
            case SignalValue.Pose pose -> "pos=" + format(pose.position()) + " rot=" + format(pose.orientation());
            case SignalValue.Twist twist -> "vel=" + format(twist.velocity()) + " omg=" + format(twist.omega());
            case SignalValue.Bundle bundle -> "bundle[" + bundle.fields().size() + "]";
        };
    }

    private static String formatReal(double value) {
        // NaN and the infinities are printed by Double.toString, for example "NaN" or "Infinity",
        // and not formatted to three places.
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        // Locale.ROOT keeps the decimal point as "." whatever the default locale, so the text is
        // the same on every machine.
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static long previewSignature(SignalValue value) {
        // Widens the value's hashCode to a long. Values that are equal give equal signatures, but
        // different values can collide, so a match does not prove they are equal.
        return value == null ? 0L : value.hashCode();
    }

    /**
     * Copies the address fields into the snapshot's own summary type.
     */
    private static CimulinkViewSnapshot.EndpointAddressSummary addressSummary(EndpointAddress address) {
        return new CimulinkViewSnapshot.EndpointAddressSummary(
            address.dimension(),
            address.pos(),
            address.bodyId(),
            address.structureInstanceId()
        );
    }
}
