/*
 * Gathers the game-side lookups a circuit endpoint needs: the plant directory, the plant input
 * sink and output source, and lookups for plant ports, physics snapshots and cluster bodies. Most
 * queries start from an endpoint, resolve its plant record and body through the directory, and
 * then list the plant records on that body or its cluster, keeping only those with a registered
 * plant port. Null ids yield empty results instead of reaching the lookups, while plant reads and
 * writes go straight to the sink and source.
 */
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.BodyPlantDirectory;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantControlSink;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantOutputSource;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantQuery;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public record CimulinkGameServices(
        BodyPlantDirectory plantDirectory,
        PlantControlSink plantControlSink,
        PlantOutputSource plantOutputSource,
        Function<EndpointId, Optional<PlantPort>> plantPortLookup,
        Function<BodyId, Optional<PhysicsSnapshot>> physicsSnapshotLookup,
        Function<BodyId, Set<BodyId>> clusterBodiesLookup
) {
    /**
     * Inert services: writes are dropped, reads return null and every lookup reports nothing, so
     * self-body queries return empty lists and selfPhysics gives PhysicsSnapshot.EMPTY.
     */
    public static final CimulinkGameServices EMPTY = new CimulinkGameServices(
            new BodyPlantDirectory(),
            (domain, endpoint, port, value, version) -> {},
            (domain, endpoint, port) -> null,
            endpoint -> Optional.empty(),
            body -> Optional.empty(),
            body -> Set.of()
    );

    /**
     * Without physics or cluster lookups, bodies have no snapshot and clusterBodies falls back to
     * a one-body cluster.
     */
    public CimulinkGameServices(
            BodyPlantDirectory plantDirectory,
            PlantControlSink plantControlSink,
            PlantOutputSource plantOutputSource,
            Function<EndpointId, Optional<PlantPort>> plantPortLookup
    ) {
        this(plantDirectory, plantControlSink, plantOutputSource, plantPortLookup, body -> Optional.empty(), body -> Set.of());
    }

    /**
     * Every component must be present, so the methods below can call them without null checks.
     */
    public CimulinkGameServices {
        if (plantDirectory == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant directory");
        }
        if (plantControlSink == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant control sink");
        }
        if (plantOutputSource == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant output source");
        }
        if (plantPortLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a plant port lookup");
        }
        if (physicsSnapshotLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a physics snapshot lookup");
        }
        if (clusterBodiesLookup == null) {
            throw new IllegalArgumentException("Cimulink game services require a cluster body lookup");
        }
    }

    public Optional<PlantPort> plantPort(EndpointId endpointId) {
        if (endpointId == null) return Optional.empty();
        return plantPortLookup.apply(endpointId);
    }

    public Optional<PlantRecord> record(EndpointId endpointId) {
        if (endpointId == null) return Optional.empty();
        return plantDirectory.get(endpointId);
    }

    /**
     * Resolves the endpoint's plant record and then its body; the result is empty when the
     * endpoint has no record or the record has no body.
     */
    public Optional<BodyId> selfBody(EndpointId endpointId) {
        if (endpointId == null) return Optional.empty();
        return plantDirectory.get(endpointId).flatMap(PlantRecord::bodyId);
    }

    /**
     * Forwards without checks; with EMPTY services the write is discarded.
     */
    public void writePlantInput(ExecutionDomain domain, EndpointId endpoint, String port, SignalValue value, long version) {
        plantControlSink.writeInput(domain, endpoint, port, value, version);
    }

    /**
     * May return null, as EMPTY's output source does.
     */
    public SignalValue readPlantOutput(ExecutionDomain domain, EndpointId endpoint, String port) {
        return plantOutputSource.readOutput(domain, endpoint, port);
    }

    /**
     * An endpoint with no body yields an empty list rather than a directory query.
     */
    public List<PlantRecord> querySelfBodyPlantPorts(EndpointId self) {
        BodyId body = selfBody(self).orElse(null);
        if (body == null) return List.of();
        return queryBodyPlantPorts(body);
    }

    public List<PlantRecord> querySelfClusterPlantPorts(EndpointId self) {
        BodyId body = selfBody(self).orElse(null);
        if (body == null) return List.of();
        return queryClusterPlantPorts(clusterBodies(body));
    }

    /**
     * Works like the cluster query above but keeps only records matching the device name; a null
     * or blank name gives an empty list.
     */
    public List<PlantRecord> querySelfClusterPlantPorts(EndpointId self, String deviceName) {
        BodyId body = selfBody(self).orElse(null);
        if (body == null) return List.of();
        return queryClusterPlantPorts(clusterBodies(body), deviceName);
    }

    /**
     * Example: for a body B whose lookup returns null or an empty set, the result is {B}; if the
     * lookup returns {B, C}, a copy of {B, C} is returned. Null and ground bodies have no cluster.
     */
    public Set<BodyId> clusterBodies(BodyId bodyId) {
        if (bodyId == null || bodyId.isGround()) return Set.of();
        Set<BodyId> bodies = clusterBodiesLookup.apply(bodyId);
        // A body without a known cluster forms a cluster of its own
        if (bodies == null || bodies.isEmpty()) return Set.of(bodyId);
        return Set.copyOf(bodies);
    }

    public List<PlantRecord> querySelfBodyPlantPorts(EndpointId self, String deviceName) {
        BodyId body = selfBody(self).orElse(null);
        if (body == null) return List.of();
        return queryBodyPlantPorts(body, deviceName);
    }

    /**
     * Lists every directory record on the body, then drops those whose endpoint has no plant port
     * known to plantPortLookup.
     */
    private List<PlantRecord> queryBodyPlantPorts(BodyId body) {
        return plantDirectory.query(new PlantQuery(
                        Optional.of(body),
                        Optional.empty(),
                        Optional.empty(),
                        false
                ))
                .stream()
                .filter(record -> plantPort(record.endpointId()).isPresent())
                .toList();
    }

    private List<PlantRecord> queryBodyPlantPorts(BodyId body, String deviceName) {
        if (body == null || deviceName == null || deviceName.isBlank()) return List.of();
        return plantDirectory.query(body, deviceName)
                .stream()
                .filter(record -> plantPort(record.endpointId()).isPresent())
                .toList();
    }

    /**
     * Merges the per-body results keyed by endpoint id, so an endpoint listed under two bodies
     * appears once, at its first position, holding the record seen last; the order follows the
     * set's iteration order.
     */
    private List<PlantRecord> queryClusterPlantPorts(Set<BodyId> bodies) {
        if (bodies == null || bodies.isEmpty()) return List.of();
        Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
        bodies.forEach(body -> queryBodyPlantPorts(body).forEach(record -> records.put(record.endpointId(), record)));
        return List.copyOf(records.values());
    }

    /**
     * Device-filtered form of the merge above; a null or blank device name short-circuits to an
     * empty list.
     */
    private List<PlantRecord> queryClusterPlantPorts(Set<BodyId> bodies, String deviceName) {
        if (bodies == null || bodies.isEmpty() || deviceName == null || deviceName.isBlank()) return List.of();
        Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
        bodies.forEach(body -> queryBodyPlantPorts(body, deviceName).forEach(record -> records.put(record.endpointId(), record)));
        return List.copyOf(records.values());
    }

    public Optional<PhysicsSnapshot> bodyPhysics(BodyId bodyId) {
        if (bodyId == null) return Optional.empty();
        return physicsSnapshotLookup.apply(bodyId);
    }

    /**
     * Unlike bodyPhysics, this never returns empty: a missing record, body or snapshot each give
     * PhysicsSnapshot.EMPTY.
     */
    public PhysicsSnapshot selfPhysics(EndpointId endpointId) {
        return selfBody(endpointId)
                .flatMap(this::bodyPhysics)
                .orElse(PhysicsSnapshot.EMPTY);
    }
}
