/*
 * Keeps one plant record per endpoint id, whether the endpoint is loaded or unloaded, and two
 * lookup indexes that hold only loaded records that carry a body id: one by body, and one by body
 * plus normalized device name. The refresh, markUnloaded and remove methods change the record map
 * and the indexes together, so any record that drops out of the loaded state also drops out of
 * both indexes. A query goes through an index when it excludes unloaded records and names a body,
 * and scans every record otherwise.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class BodyPlantDirectory {
    /**
     * Holds loaded and unloaded records alike. Because this is a LinkedHashMap, putting a record
     * under an existing key keeps that key's original position, so scans and liveRecords return
     * records in the order their endpoints were first added.
     */
    private final Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
    /**
     * Index of loaded records by body. An empty set is removed rather than kept, so a body that is
     * missing here has no loaded records.
     */
    private final Map<BodyId, Set<EndpointId>> liveBodyIndex = new LinkedHashMap<>();
    /**
     * Index by body, then by normalized device name. Buckets are pruned at both levels when they
     * become empty.
     */
    private final Map<BodyId, Map<String, Set<EndpointId>>> liveIndex = new LinkedHashMap<>();

    /**
     * The copy shares the record objects but rebuilds every index set and map. Later refreshes on
     * either directory therefore leave the other directory's indexes untouched.
     */
    public BodyPlantDirectory copy() {
        BodyPlantDirectory copy = new BodyPlantDirectory();
        copy.records.putAll(this.records);
        this.liveBodyIndex.forEach((bodyId, endpointIds) -> copy.liveBodyIndex.put(bodyId, new LinkedHashSet<>(endpointIds)));
        this.liveIndex.forEach((bodyId, byName) -> {
            Map<String, Set<EndpointId>> byNameCopy = new LinkedHashMap<>();
            byName.forEach((name, endpointIds) -> byNameCopy.put(name, new LinkedHashSet<>(endpointIds)));
            copy.liveIndex.put(bodyId, byNameCopy);
        });
        return copy;
    }

    public void refresh(CimulinkEndpoint endpoint, long tick) {
        PlantRecord next = PlantRecord.live(endpoint, tick);
        // The old record must be deindexed before the new one is indexed. When both records have
        // the same body and name, the reverse order would remove the endpoint id that had just
        // been added.
        PlantRecord previous = this.records.put(next.endpointId(), next);
        deindex(previous);
        index(next);
    }

    public void refresh(PlantPort port, long tick) {
        PlantRecord next = PlantRecord.live(port, tick);
        PlantRecord previous = this.records.put(next.endpointId(), next);
        deindex(previous);
        index(next);
    }

    /**
     * An id that has never been seen returns empty and creates no record. A known id keeps its
     * record, now unloaded, and that record is no longer reachable through the indexes.
     */
    public Optional<PlantRecord> markUnloaded(EndpointId endpointId, long tick) {
        if (endpointId == null) {
            return Optional.empty();
        }

        PlantRecord previous = this.records.get(endpointId);
        if (previous == null) {
            return Optional.empty();
        }
        // Deindexing has to use the previous, still-loaded record, because deindex ignores
        // unloaded records and would do nothing with the replacement.
        deindex(previous);

        PlantRecord unloaded = previous.unloaded(tick);
        this.records.put(endpointId, unloaded);
        return Optional.of(unloaded);
    }

    public Optional<PlantRecord> remove(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        PlantRecord previous = this.records.remove(endpointId);
        deindex(previous);
        return Optional.ofNullable(previous);
    }

    public Optional<PlantRecord> get(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(this.records.get(endpointId));
    }

    public List<PlantRecord> liveRecords() {
        return this.records.values().stream()
                .filter(PlantRecord::loaded)
                .toList();
    }

    public List<PlantRecord> query(BodyId bodyId, String deviceName) {
        // A blank name returns nothing. It is not read as "every device on the body".
        if (bodyId == null || deviceName == null || deviceName.isBlank()) {
            return List.of();
        }
        return query(PlantQuery.byBodyAndName(bodyId, deviceName));
    }

    public List<PlantRecord> query(PlantQuery query) {
        if (query == null) {
            return List.of();
        }

        // An endpoint id takes precedence: the body and name filters are ignored, and only the
        // loaded check still applies.
        Optional<EndpointId> endpointId = query.endpointId();
        if (endpointId.isPresent()) {
            return get(endpointId.get())
                    .filter(record -> query.includeUnloaded() || record.loaded())
                    .map(List::of)
                    .orElseGet(List::of);
        }

        // The indexes hold only loaded records with a body, so they can answer only queries that
        // exclude unloaded records and name a body.
        if (!query.includeUnloaded() && query.bodyId().isPresent()) {
            BodyId bodyId = query.bodyId().orElseThrow();
            return query.deviceName()
                    .map(deviceName -> indexedQuery(bodyId, deviceName))
                    .orElseGet(() -> indexedQuery(bodyId));
        }

        // Fallback scan over every record. When a body filter is set, records without a body id
        // compare against null and are excluded.
        return this.records.values().stream()
                .filter(record -> query.includeUnloaded() || record.loaded())
                .filter(record -> query.bodyId()
                        .map(body -> body.equals(record.bodyId().orElse(null)))
                        .orElse(true))
                .filter(record -> query.deviceName()
                        .map(record::matchesName)
                        .orElse(true))
                .toList();
    }

    private List<PlantRecord> indexedQuery(BodyId bodyId) {
        return recordsFrom(this.liveBodyIndex.get(bodyId));
    }

    private List<PlantRecord> indexedQuery(BodyId bodyId, String deviceName) {
        Map<String, Set<EndpointId>> byName = this.liveIndex.get(bodyId);
        if (byName == null) {
            return List.of();
        }
        return recordsFrom(byName.get(PlantRecord.normalize(deviceName)));
    }

    private List<PlantRecord> recordsFrom(Set<EndpointId> endpointIds) {
        if (endpointIds == null || endpointIds.isEmpty()) {
            return List.of();
        }
        List<PlantRecord> result = new ArrayList<>(endpointIds.size());
        for (EndpointId endpointId : endpointIds) {
            PlantRecord record = this.records.get(endpointId);
            // Checks the record again so that only records present in the map and still loaded are
            // returned.
            if (record != null && record.loaded()) {
                result.add(record);
            }
        }
        // Returns an immutable list, so callers cannot change the result.
        return List.copyOf(result);
    }

    private void index(PlantRecord record) {
        // Unloaded records and records without a body id are never indexed. They are found only by
        // the scan path.
        if (record == null || !record.loaded()) {
            return;
        }
        record.bodyId().ifPresent(bodyId -> {
            this.liveBodyIndex.computeIfAbsent(bodyId, ignored -> new LinkedHashSet<>())
                    .add(record.endpointId());
            this.liveIndex.computeIfAbsent(bodyId, ignored -> new LinkedHashMap<>())
                    .computeIfAbsent(PlantRecord.normalize(record.deviceName()), ignored -> new LinkedHashSet<>())
                    .add(record.endpointId());
        });
    }

    private void deindex(PlantRecord record) {
        if (record == null || !record.loaded()) {
            return;
        }
        BodyId bodyId = record.bodyId().orElse(null);
        if (bodyId == null) {
            return;
        }

        Set<EndpointId> bodyEndpointIds = this.liveBodyIndex.get(bodyId);
        if (bodyEndpointIds != null) {
            bodyEndpointIds.remove(record.endpointId());
            // Empty buckets are removed, which keeps "absent" meaning "no loaded records" for the
            // indexed queries.
            if (bodyEndpointIds.isEmpty()) {
                this.liveBodyIndex.remove(bodyId);
            }
        }

        Map<String, Set<EndpointId>> byName = this.liveIndex.get(bodyId);
        if (byName == null) {
            return;
        }
        String normalizedName = PlantRecord.normalize(record.deviceName());
        Set<EndpointId> endpointIds = byName.get(normalizedName);
        if (endpointIds != null) {
            endpointIds.remove(record.endpointId());
            if (endpointIds.isEmpty()) {
                byName.remove(normalizedName);
            }
        }
        if (byName.isEmpty()) {
            this.liveIndex.remove(bodyId);
        }
    }
}
