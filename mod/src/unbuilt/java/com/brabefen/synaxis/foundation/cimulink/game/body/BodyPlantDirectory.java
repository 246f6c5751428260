/*
 * Tracks every plant it has seen, keyed by endpoint id, and answers lookups by endpoint, by body
 * and device name, or by a general query. A record stays in records after its plant unloads.
 * liveIndex holds only loaded records that have a body, grouped by body and then by normalized
 * name. refresh and markUnloaded keep both maps in step by removing a record's old index entry
 * before the new state is indexed. query uses the index only for loaded body-and-name lookups and
 * scans records otherwise.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class BodyPlantDirectory {

    /**
     * Insertion-ordered, so scans and liveRecords return plants in first-seen order; refreshing an
     * existing id keeps its original slot.
     */
    private final Map<EndpointId, PlantRecord> records = new LinkedHashMap<>();
    /**
     * Maps body to normalized device name to endpoint ids; several loaded plants on one body can
     * share a name, so each name holds a set.
     */
    private final Map<BodyId, Map<String, Set<EndpointId>>> liveIndex = new LinkedHashMap<>();

    /**
     * Records are immutable and are shared, but the index maps and sets are rebuilt, so later
     * changes to either directory do not reach the other.
     */
    public BodyPlantDirectory copy() {
        BodyPlantDirectory copy = new BodyPlantDirectory();
        copy.records.putAll(records);
        liveIndex.forEach((bodyId, byName) -> {
            Map<String, Set<EndpointId>> byNameCopy = new LinkedHashMap<>();
            byName.forEach((name, endpointIds) -> byNameCopy.put(name, new LinkedHashSet<>(endpointIds)));
            copy.liveIndex.put(bodyId, byNameCopy);
        });
        return copy;
    }

    public void refresh(CimulinkEndpoint endpoint, long tick) {
        PlantRecord next = PlantRecord.live(endpoint, tick);
        // put returns the record being replaced, if any. Its index entry is removed using its own
        // body and name, because the new record may have moved to another body or been renamed.
        PlantRecord previous = records.put(next.endpointId(), next);
        deindex(previous);
        index(next);
    }

    /**
     * Same replace-then-reindex steps as the endpoint overload.
     */
    public void refresh(PlantPort port, long tick) {
        PlantRecord next = PlantRecord.live(port, tick);
        PlantRecord previous = records.put(next.endpointId(), next);
        deindex(previous);
        index(next);
    }

    /**
     * Returns empty for a null or unknown id. An already unloaded record is stamped again with the
     * new tick.
     */
    public Optional<PlantRecord> markUnloaded(EndpointId endpointId, long tick) {
        if (endpointId == null) {
            return Optional.empty();
        }
        PlantRecord previous = records.get(endpointId);
        if (previous == null) {
            return Optional.empty();
        }
        // Must run before the replacement: deindex acts only on loaded records, so the unloaded
        // copy could not clear the old entry.
        deindex(previous);
        PlantRecord unloaded = previous.unloaded(tick);
        records.put(endpointId, unloaded);
        return Optional.of(unloaded);
    }

    public Optional<PlantRecord> get(EndpointId endpointId) {
        if (endpointId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(records.get(endpointId));
    }

    /**
     * Returns loaded records in first-seen order, found by scanning records rather than the index.
     */
    public List<PlantRecord> liveRecords() {
        return records.values().stream()
                .filter(PlantRecord::loaded)
                .toList();
    }

    public List<PlantRecord> query(BodyId bodyId, String deviceName) {
        // A null body, or a null or blank name, returns an empty list. Otherwise the built query
        // would carry no filters and would match every loaded record.
        if (bodyId == null || deviceName == null || deviceName.isBlank()) {
            return List.of();
        }
        return query(PlantQuery.byBodyAndName(bodyId, deviceName));
    }

    public List<PlantRecord> query(PlantQuery query) {
        if (query == null) {
            return List.of();
        }
        Optional<EndpointId> endpointId = query.endpointId();
        // An endpoint id overrides any body or name in the query; the single record is returned
        // only if it is loaded or the query allows unloaded records.
        if (endpointId.isPresent()) {
            return get(endpointId.get())
                    .filter(record -> query.includeUnloaded() || record.loaded())
                    .map(List::of)
                    .orElseGet(List::of);
        }
        // Loaded lookups that give both body and name go through the index; for example body B
        // with name " Pump" reads liveIndex[B]["pump"].
        if (!query.includeUnloaded() && query.bodyId().isPresent() && query.deviceName().isPresent()) {
            return indexedQuery(query.bodyId().orElseThrow(), query.deviceName().orElseThrow());
        }
        // Other queries scan all records. A body filter rejects records that have no body, and an
        // absent filter matches everything.
        return records.values().stream()
                .filter(record -> query.includeUnloaded() || record.loaded())
                .filter(record -> query.bodyId().map(body -> body.equals(record.bodyId().orElse(null))).orElse(true))
                .filter(record -> query.deviceName().map(record::matchesName).orElse(true))
                .toList();
    }

    private List<PlantRecord> indexedQuery(BodyId bodyId, String deviceName) {
        // Results follow the order in which ids were added to the set; ids whose record is missing
        // or not loaded are skipped.
        Map<String, Set<EndpointId>> byName = liveIndex.get(bodyId);
        if (byName == null) {
            return List.of();
        }
        Set<EndpointId> endpointIds = byName.get(PlantRecord.normalize(deviceName));
        if (endpointIds == null || endpointIds.isEmpty()) {
            return List.of();
        }
        return endpointIds.stream()
                .map(records::get)
                .filter(record -> record != null && record.loaded())
                .toList();
    }

    /**
     * Only loaded records with a body are indexed, under their normalized name, so lookups ignore
     * case and surrounding spaces.
     */
    private void index(PlantRecord record) {
        if (record == null || !record.loaded()) {
            return;
        }
        record.bodyId().ifPresent(bodyId -> liveIndex
                .computeIfAbsent(bodyId, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(PlantRecord.normalize(record.deviceName()), ignored -> new LinkedHashSet<>())
                .add(record.endpointId()));
    }

    /**
     * Removes a record's index entry using the body and name it was indexed under; unloaded or
     * bodiless records were never indexed, so nothing is done for them.
     */
    private void deindex(PlantRecord record) {
        if (record == null || !record.loaded()) {
            return;
        }
        BodyId bodyId = record.bodyId().orElse(null);
        if (bodyId == null) {
            return;
        }
        Map<String, Set<EndpointId>> byName = liveIndex.get(bodyId);
        if (byName == null) {
            return;
        }
        String normalizedName = PlantRecord.normalize(record.deviceName());
        Set<EndpointId> endpointIds = byName.get(normalizedName);
        if (endpointIds != null) {
            endpointIds.remove(record.endpointId());
            // Empty name sets and empty body maps are removed, so liveIndex keeps no empty groups.
            if (endpointIds.isEmpty()) {
                byName.remove(normalizedName);
            }
        }
        if (byName.isEmpty()) {
            liveIndex.remove(bodyId);
        }
    }
}
