/*
 * Tracks which circuit layer each player watches on which endpoint and, after an endpoint changes,
 * notifies watchers whose layer no longer resolves. Each player has at most one watch, keyed by
 * UUID: watch replaces it, and unwatch removes it only on a matching path. invalidateEndpoint
 * raises a per-endpoint revision, drops watches of players no longer in the level, and calls the
 * static invalidation check. That check re-resolves the watched path with CircuitLayerReader and
 * looks for the nearest ancestor that still resolves to offer in its place.
 */
package com.brabefen.synaxis.foundation.cimulink.view.circuit;

import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitDefinition;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentConfig;
import com.brabefen.synaxis.foundation.cimulink.core.component.CircuitComponentType;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.circuit.GraphLayout;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntime;
import com.brabefen.synaxis.foundation.network.CimulinkCircuitLayerInvalidPayload;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CircuitLayerWatchService {
    private final ComponentRegistry registry;
    /**
     * One watch per player UUID, kept in insertion order.
     */
    private final Map<UUID, PlayerWatch> watches = new LinkedHashMap<>();
    /**
     * Revision counter per endpoint; it starts at 1 on the first counted invalidation and is never
     * reset here.
     */
    private final Map<EndpointId, Long> endpointRevisions = new LinkedHashMap<>();

    public CircuitLayerWatchService(ComponentRegistry registry) {
        if (registry == null) {
            throw new IllegalArgumentException("Circuit layer watch service requires a component registry");
        }
        this.registry = registry;
    }

    public void watch(ServerPlayer player, EndpointId endpointId, CircuitLayerPath path, long tick) {
        if (player == null || endpointId == null) {
            return;
        }
        // Replaces any earlier watch by this player, even one on another endpoint.
        watches.put(player.getUUID(), new PlayerWatch(endpointId, path));
    }

    public void unwatch(ServerPlayer player, EndpointId endpointId, CircuitLayerPath path) {
        if (player == null) {
            return;
        }
        PlayerWatch watch = watches.get(player.getUUID());
        if (watch == null) {
            return;
        }
        CircuitLayerPath safePath = path == null ? CircuitLayerPath.root() : path;
        // A null endpointId matches any endpoint, but the path must equal the watched path
        // exactly; a null path counts as root.
        if ((endpointId == null || endpointId.equals(watch.endpointId)) && safePath.equals(watch.path)) {
            watches.remove(player.getUUID());
        }
    }

    public void invalidateEndpoint(ServerLevel level, CimulinkWorldRuntime runtime, EndpointId endpointId, String reason) {
        // Returns before counting when there are no watches, so the revision only advances when
        // some player may be notified.
        if (level == null || runtime == null || endpointId == null || watches.isEmpty()) {
            return;
        }
        // merge stores 1 the first time and adds 1 on each later call, so the third counted
        // invalidation of an endpoint gives revision 3.
        long revision = endpointRevisions.merge(endpointId, 1L, Long::sum);
        // A missing endpoint becomes null, which makes the check report every watcher of it as
        // invalid, with no ancestor.
        CimulinkEndpoint endpoint = runtime.endpoints().get(endpointId).orElse(null);
        // An explicit iterator lets stale watches be removed during the loop.
        Iterator<Map.Entry<UUID, PlayerWatch>> iterator = watches.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PlayerWatch watch = entry.getValue();
            if (!endpointId.equals(watch.endpointId)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            // Watches of players who left or changed level are dropped
            if (player == null || player.serverLevel() != level) {
                iterator.remove();
                continue;
            }
            Optional<CimulinkCircuitLayerInvalidation> invalidation = invalidation(endpointId, endpoint, watch.path, revision, registry, reason);
            // Layers that still resolve get nothing. lastInvalidRevision keeps a player from
            // receiving two notices for the same revision.
            if (invalidation.isEmpty() || watch.lastInvalidRevision == revision) {
                continue;
            }
            watch.lastInvalidRevision = revision;
            PacketDistributor.sendToPlayer(
                    player,
                    new CimulinkCircuitLayerInvalidPayload(invalidation.orElseThrow())
            );
        }
    }

    public int watchCount() {
        return watches.size();
    }

    /**
     * Returns empty when the observed path still resolves, and a notice otherwise. When the
     * endpoint or registry is missing, or the endpoint is not a circuit component with a
     * CircuitComponentConfig, the notice has no ancestor because there is no tree to search. When
     * an endpoint is given, its own id takes precedence over the endpointId argument.
     */
    public static Optional<CimulinkCircuitLayerInvalidation> invalidation(
            EndpointId endpointId,
            CimulinkEndpoint endpoint,
            CircuitLayerPath observedPath,
            long revision,
            ComponentRegistry registry,
            String reason
    ) {
        CircuitLayerPath safePath = observedPath == null ? CircuitLayerPath.root() : observedPath;
        EndpointId safeEndpointId = endpoint == null ? endpointId : endpoint.id();
        if (safeEndpointId == null) {
            throw new IllegalArgumentException("Circuit layer invalidation requires an endpoint id");
        }
        if (endpoint == null || registry == null) {
            return Optional.of(new CimulinkCircuitLayerInvalidation(safeEndpointId, safePath, revision, null, reason));
        }
        if (!CircuitComponentType.DEFAULT_ID.equals(endpoint.definition().componentType())
                || !(endpoint.definition().config() instanceof CircuitComponentConfig config)) {
            return Optional.of(new CimulinkCircuitLayerInvalidation(safeEndpointId, safePath, revision, null, reason));
        }
        CircuitLayerReader reader = new CircuitLayerReader(registry);
        CircuitDefinition root = config.definition();
        GraphLayout rootLayout = config.layout();
        if (reader.resolveLayer(root, safePath, rootLayout).isPresent()) {
            return Optional.empty();
        }
        return Optional.of(new CimulinkCircuitLayerInvalidation(
                safeEndpointId,
                safePath,
                revision,
                validAncestor(reader, root, rootLayout, safePath).orElse(null),
                reason
        ));
    }

    /**
     * Tests each proper ancestor from nearest to farthest: for a/b/c it tries a/b, then a, then
     * root, because the parent of a is the empty path. The final root check only runs for a root
     * path, which has no parent. Root resolves whenever the root definition is not null.
     */
    private static Optional<CircuitLayerPath> validAncestor(
            CircuitLayerReader reader,
            CircuitDefinition root,
            GraphLayout rootLayout,
            CircuitLayerPath path
    ) {
        Optional<CircuitLayerPath> cursor = path.parent();
        while (cursor.isPresent()) {
            CircuitLayerPath candidate = cursor.orElseThrow();
            if (reader.resolveLayer(root, candidate, rootLayout).isPresent()) {
                return Optional.of(candidate);
            }
            cursor = candidate.parent();
        }
        if (reader.resolveLayer(root, CircuitLayerPath.root(), rootLayout).isPresent()) {
            return Optional.of(CircuitLayerPath.root());
        }
        return Optional.empty();
    }

    private static final class PlayerWatch {
        private final EndpointId endpointId;
        private final CircuitLayerPath path;
        /**
         * Long.MIN_VALUE means the player has never been notified; revisions start at 1, so it
         * never equals a real revision.
         */
        private long lastInvalidRevision = Long.MIN_VALUE;

        private PlayerWatch(EndpointId endpointId, CircuitLayerPath path) {
            this.endpointId = endpointId;
            this.path = path == null ? CircuitLayerPath.root() : path;
        }
    }
}
