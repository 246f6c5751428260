/*
 * Keeps the in-memory Cimulink graph of endpoint records and link records, with tombstones instead
 * of removal until pruneTombstones runs. Two secondary indexes, body to endpoint ids and endpoint
 * id to link ids, hold only non-tombstoned records. Every mutator keeps them in step with the
 * primary maps by unindexing the old record before indexing or tombstoning. resolveLinks and
 * resolveLinksForEndpoints compare links against a registry snapshot and assign a pending, stale,
 * invalid or resolved state. Insertion order is kept throughout, so iteration and the returned
 * lists follow the order in which records were first added.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class SavedCimulinkGraph {
    private final Map<EndpointId, EndpointRecord> endpoints = new LinkedHashMap<>();
    private final Map<LinkId, LinkRecord> links = new LinkedHashMap<>();
    /**
     * An endpoint appears here only while it is not tombstoned and its last known address names a
     * body; empty sets are removed.
     */
    private final Map<BodyId, Set<EndpointId>> endpointIdsByBody = new LinkedHashMap<>();
    /**
     * Each non-tombstoned link is listed under both its source and its target endpoint id.
     */
    private final Map<EndpointId, Set<LinkId>> linkIdsByEndpoint = new LinkedHashMap<>();

    public boolean empty() {
        return endpoints.isEmpty() && links.isEmpty();
    }

    /**
     * Overwrites any existing record with a resolved one, including a tombstoned record, and
     * reindexes it under its current address.
     */
    public void rememberEndpoint(CimulinkEndpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        putEndpointRecord(EndpointRecord.resolved(endpoint));
    }

    /**
     * Unknown ids are ignored and tombstoned records stay tombstoned; the indexes are not touched
     * here.
     */
    public void markEndpointUnloaded(EndpointId id) {
        if (id == null) {
            return;
        }
        endpoints.computeIfPresent(id, (ignored, record) -> record.state() == EndpointRecordState.TOMBSTONED
                ? record
                : record.unloaded());
    }

    public void tombstoneEndpoint(EndpointId id) {
        if (id == null) {
            return;
        }
        tombstoneEndpoints(List.of(id));
    }

    /**
     * The ids are deduplicated and nulls are skipped; the returned list holds only ids that were
     * live, not missing or already tombstoned. For example, [A, A, B] with A live and B unknown
     * returns [A]. Live links touching either A or B are still tombstoned.
     */
    public List<EndpointId> tombstoneEndpoints(Collection<EndpointId> endpointIds) {
        final var ids = endpointSet(endpointIds);
        if (ids.isEmpty()) {
            return List.of();
        }
        final var tombstonedEndpoints = new ArrayList<EndpointId>();
        for (var id : ids) {
            final var record = endpoints.get(id);
            if (record == null || record.state() == EndpointRecordState.TOMBSTONED) {
                continue;
            }
            unindexEndpoint(record);
            endpoints.put(id, record.tombstoned());
            tombstonedEndpoints.add(id);
        }
        // linkIdsTouching builds a fresh set, so unindexLink can change the index sets while this
        // loop runs.
        for (var linkId : linkIdsTouching(ids)) {
            final var link = links.get(linkId);
            if (link == null || link.state() == LinkState.TOMBSTONED) {
                continue;
            }
            unindexLink(link);
            links.put(linkId, link.tombstoned());
        }
        return List.copyOf(tombstonedEndpoints);
    }

    /**
     * Removes tombstoned records permanently; after this, their ids can be reused by connect.
     */
    public void pruneTombstones() {
        endpoints.entrySet().removeIf(entry -> {
            if (entry.getValue().state() != EndpointRecordState.TOMBSTONED) {
                return false;
            }
            unindexEndpoint(entry.getValue());
            return true;
        });
        links.entrySet().removeIf(entry -> {
            if (entry.getValue().state() != LinkState.TOMBSTONED) {
                return false;
            }
            unindexLink(entry.getValue());
            return true;
        });
    }

    public LinkRecord connect(EndpointPortRef from, EndpointPortRef to) {
        return connect(LinkId.random(), from, to);
    }

    /**
     * putIfAbsent makes a duplicate id throw even when the existing link is tombstoned, and the
     * new record is indexed only after insertion succeeds.
     */
    public LinkRecord connect(LinkId id, EndpointPortRef from, EndpointPortRef to) {
        final var record = LinkRecord.pending(id, from, to);
        final var previous = links.putIfAbsent(id, record);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate Cimulink link id: " + id);
        }
        indexLink(record);
        return record;
    }

    /**
     * The link is tombstoned rather than removed and unindexed; calling this again on the same id
     * returns a tombstone again.
     */
    public Optional<LinkRecord> disconnect(LinkId id) {
        if (id == null) {
            return Optional.empty();
        }
        final var record = links.get(id);
        if (record == null) {
            return Optional.empty();
        }
        final var tombstoned = record.tombstoned();
        unindexLink(record);
        links.put(id, tombstoned);
        return Optional.of(tombstoned);
    }

    /**
     * Every live endpoint is first remembered as resolved, updating the body index, and then every
     * link's state is recomputed. A null registry leaves all non-tombstoned links PENDING_BOTH.
     * replaceAll keeps link ids, so the link index stays valid.
     */
    public void resolveLinks(CimulinkEndpointRegistry registry) {
        final var live = registry == null ? Map.<EndpointId, CimulinkEndpoint>of() : registry.snapshot();
        live.values().forEach(this::rememberEndpoint);
        links.replaceAll((ignored, link) -> resolve(link, live));
    }

    /**
     * All live endpoints are remembered regardless of the filter, but only links with either end
     * in endpointIds are resolved again; a null or empty filter stops after remembering.
     */
    public void resolveLinksForEndpoints(Collection<EndpointId> endpointIds, CimulinkEndpointRegistry registry) {
        final var live = registry == null ? Map.<EndpointId, CimulinkEndpoint>of() : registry.snapshot();
        live.values().forEach(this::rememberEndpoint);
        final var touched = new LinkedHashSet<EndpointId>();
        if (endpointIds != null) {
            endpointIds.stream()
                    .filter(Objects::nonNull)
                    .forEach(touched::add);
        }
        if (touched.isEmpty()) {
            return;
        }
        links.replaceAll((ignored, link) -> touchesAny(link, touched) ? resolve(link, live) : link);
    }

    public Map<EndpointId, EndpointRecord> endpoints() {
        return Map.copyOf(endpoints);
    }

    public Map<LinkId, LinkRecord> links() {
        return Map.copyOf(links);
    }

    public Optional<EndpointRecord> endpoint(EndpointId id) {
        return Optional.ofNullable(endpoints.get(id));
    }

    public Optional<LinkRecord> link(LinkId id) {
        return Optional.ofNullable(links.get(id));
    }

    public List<LinkRecord> resolvedLinks() {
        return links.values().stream()
                .filter(link -> link.state() == LinkState.RESOLVED)
                .toList();
    }

    public Collection<LinkRecord> linkRecords() {
        return List.copyOf(links.values());
    }

    public Collection<EndpointRecord> endpointRecords() {
        return List.copyOf(endpoints.values());
    }

    /**
     * Only non-tombstoned endpoints whose last known address has a body id can be returned.
     */
    public List<EndpointId> endpointIdsOnBody(BodyId bodyId) {
        if (bodyId == null) {
            return List.of();
        }
        return List.copyOf(endpointIdsByBody.getOrDefault(bodyId, Set.of()));
    }

    public List<LinkRecord> linkRecordsTouching(EndpointId endpointId) {
        if (endpointId == null) {
            return List.of();
        }
        return linkIdsByEndpoint.getOrDefault(endpointId, Set.of()).stream()
                .map(links::get)
                .filter(Objects::nonNull)
                .filter(link -> link.state() != LinkState.TOMBSTONED)
                .toList();
    }

    /**
     * Same filtering as linkRecordsTouching, but over the deduplicated union of the links of every
     * given endpoint.
     */
    public List<LinkRecord> linkRecordsTouchingAny(Collection<EndpointId> endpointIds) {
        final var ids = endpointSet(endpointIds);
        if (ids.isEmpty()) {
            return List.of();
        }
        return linkIdsTouching(ids).stream()
                .map(links::get)
                .filter(Objects::nonNull)
                .filter(link -> link.state() != LinkState.TOMBSTONED)
                .toList();
    }

    /**
     * The indexes are cleared together with the primary maps so no stale index entry survives into
     * the merged result.
     */
    public void replaceAll(Collection<EndpointRecord> endpointRecords, Collection<LinkRecord> linkRecords) {
        endpoints.clear();
        links.clear();
        endpointIdsByBody.clear();
        linkIdsByEndpoint.clear();
        mergeMissing(endpointRecords, linkRecords);
    }

    /**
     * Records whose id is already present are kept and the incoming ones ignored; null collections
     * and null elements are skipped.
     */
    public void mergeMissing(Collection<EndpointRecord> endpointRecords, Collection<LinkRecord> linkRecords) {
        if (endpointRecords != null) {
            endpointRecords.stream()
                    .filter(Objects::nonNull)
                    .forEach(this::putEndpointRecordIfAbsent);
        }
        if (linkRecords != null) {
            linkRecords.stream()
                    .filter(Objects::nonNull)
                    .forEach(this::putLinkRecordIfAbsent);
        }
    }

    /**
     * The previous record is unindexed by its own address, so an endpoint that moved to another
     * body leaves the old body's set.
     */
    private void putEndpointRecord(EndpointRecord record) {
        final var previous = endpoints.put(record.id(), record);
        if (previous != null) {
            unindexEndpoint(previous);
        }
        indexEndpoint(record);
    }

    private void putEndpointRecordIfAbsent(EndpointRecord record) {
        if (endpoints.containsKey(record.id())) {
            return;
        }
        endpoints.put(record.id(), record);
        indexEndpoint(record);
    }

    private void putLinkRecordIfAbsent(LinkRecord record) {
        if (links.containsKey(record.id())) {
            return;
        }
        links.put(record.id(), record);
        indexLink(record);
    }

    /**
     * Tombstoned endpoints and endpoints whose address has no body id are kept out of the body
     * index.
     */
    private void indexEndpoint(EndpointRecord record) {
        if (record == null || record.state() == EndpointRecordState.TOMBSTONED) {
            return;
        }
        record.lastKnownAddress().bodyId()
                .ifPresent(bodyId -> endpointIdsByBody
                        .computeIfAbsent(bodyId, ignored -> new LinkedHashSet<>())
                        .add(record.id()));
    }

    private void unindexEndpoint(EndpointRecord record) {
        if (record == null) {
            return;
        }
        record.lastKnownAddress().bodyId()
                .ifPresent(bodyId -> removeFromIndex(endpointIdsByBody, bodyId, record.id()));
    }

    private void indexLink(LinkRecord link) {
        if (link == null || link.state() == LinkState.TOMBSTONED) {
            return;
        }
        linkIdsByEndpoint.computeIfAbsent(link.from().endpointId(), ignored -> new LinkedHashSet<>()).add(link.id());
        linkIdsByEndpoint.computeIfAbsent(link.to().endpointId(), ignored -> new LinkedHashSet<>()).add(link.id());
    }

    private void unindexLink(LinkRecord link) {
        if (link == null) {
            return;
        }
        removeFromIndex(linkIdsByEndpoint, link.from().endpointId(), link.id());
        removeFromIndex(linkIdsByEndpoint, link.to().endpointId(), link.id());
    }

    private Set<LinkId> linkIdsTouching(Collection<EndpointId> endpointIds) {
        final var linkIds = new LinkedHashSet<LinkId>();
        for (var id : endpointIds) {
            linkIds.addAll(linkIdsByEndpoint.getOrDefault(id, Set.of()));
        }
        return linkIds;
    }

    private static Set<EndpointId> endpointSet(Collection<EndpointId> endpointIds) {
        if (endpointIds == null || endpointIds.isEmpty()) {
            return Set.of();
        }
        final var ids = new LinkedHashSet<EndpointId>();
        endpointIds.stream()
                .filter(Objects::nonNull)
                .forEach(ids::add);
        return ids;
    }

    /**
     * Drops a set once it becomes empty, so lookups treat a key with no values the same as a key
     * that was never indexed.
     */
    private static <K, V> void removeFromIndex(Map<K, Set<V>> index, K key, V value) {
        final var values = index.get(key);
        if (values == null) {
            return;
        }
        values.remove(value);
        if (values.isEmpty()) {
            index.remove(key);
        }
    }

    /**
     * Checks run in order: a tombstone is returned unchanged; an unloaded endpoint gives a pending
     * state; a missing port gives STALE_SCHEMA; differing types give INVALID; anything else is
     * resolved. For example, a loaded source with an unloaded target is PENDING_TARGET without
     * checking ports.
     */
    private static LinkRecord resolve(LinkRecord link, Map<EndpointId, CimulinkEndpoint> live) {
        if (link.state() == LinkState.TOMBSTONED) {
            return link;
        }
        final var source = Optional.ofNullable(live.get(link.from().endpointId()));
        final var target = Optional.ofNullable(live.get(link.to().endpointId()));
        if (source.isEmpty() && target.isEmpty()) {
            return link.withState(LinkState.PENDING_BOTH, "Both endpoints are not loaded");
        }
        if (source.isEmpty()) {
            return link.withState(LinkState.PENDING_SOURCE, "Source endpoint is not loaded");
        }
        if (target.isEmpty()) {
            return link.withState(LinkState.PENDING_TARGET, "Target endpoint is not loaded");
        }

        final var sourceSchema = source.get().definition().schema();
        final var targetSchema = target.get().definition().schema();
        if (!sourceSchema.hasOutput(link.from().port())) {
            return link.withState(LinkState.STALE_SCHEMA, "Source output does not exist: " + link.from());
        }
        if (!targetSchema.hasInput(link.to().port())) {
            return link.withState(LinkState.STALE_SCHEMA, "Target input does not exist: " + link.to());
        }

        final var sourceType = sourceSchema.output(link.from().port()).type();
        final var targetType = targetSchema.input(link.to().port()).type();
        // Types are compared with equals, so a VEC3 output wired to a QUATERNION input becomes
        // INVALID with both kinds named in the message.
        if (!sourceType.equals(targetType)) {
            return link.withState(LinkState.INVALID, "Type mismatch: " + sourceType.kind() + " cannot connect to " + targetType.kind());
        }
        return link.resolved();
    }

    private static boolean touches(LinkRecord link, EndpointId id) {
        return link.from().endpointId().equals(id) || link.to().endpointId().equals(id);
    }

    /**
     * Used by resolveLinksForEndpoints to select links where either end is in the given set.
     */
    private static boolean touchesAny(LinkRecord link, Set<EndpointId> ids) {
        return ids.contains(link.from().endpointId()) || ids.contains(link.to().endpointId());
    }
}
