/*
 * Keeps a record of endpoints and of the links between their ports, each map keyed by id in
 * insertion order. Removal by id is not offered: disconnecting a link or tombstoning an endpoint
 * marks records as tombstoned instead. New links start pending. resolveLinks and
 * resolveLinksForEndpoints check them against a snapshot of a live registry, remembering each
 * endpoint found and setting the state of each non-tombstoned link they cover. mergeMissing and
 * replaceAll load saved records without overwriting entries already present.
 */
package com.brabefen.synaxis.foundation.cimulink.game.graph;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpointRegistry;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class SavedCimulinkGraph {
    /**
     * Insertion-ordered maps, so iteration follows first insertion. A put on an existing key keeps
     * that key's original position.
     */
    private final Map<EndpointId, EndpointRecord> endpoints = new LinkedHashMap<>();
    private final Map<LinkId, LinkRecord> links = new LinkedHashMap<>();

    public boolean empty() {
        return endpoints.isEmpty() && links.isEmpty();
    }

    /**
     * Replaces any earlier record for the same id, whatever its state, with the one built by
     * EndpointRecord.resolved.
     */
    public void rememberEndpoint(CimulinkEndpoint endpoint) {
        if (endpoint == null) {
            return;
        }
        endpoints.put(endpoint.id(), EndpointRecord.resolved(endpoint));
    }

    /**
     * Changes only an endpoint already recorded. An unknown id is ignored, and links are left as
     * they are.
     */
    public void markEndpointUnloaded(EndpointId id) {
        if (id == null) {
            return;
        }
        endpoints.computeIfPresent(id, (key, record) -> record.unloaded());
    }

    /**
     * Links whose source or target is this id are tombstoned even when the endpoint itself was
     * never recorded.
     */
    public void tombstoneEndpoint(EndpointId id) {
        if (id == null) {
            return;
        }
        endpoints.computeIfPresent(id, (key, record) -> record.tombstoned());
        links.replaceAll((key, link) -> touches(link, id) ? link.tombstoned() : link);
    }

    public LinkRecord connect(EndpointPortRef from, EndpointPortRef to) {
        return connect(LinkId.random(), from, to);
    }

    /**
     * putIfAbsent checks for a duplicate and inserts in one step. On a duplicate id the existing
     * link stays and the exception is thrown.
     */
    public LinkRecord connect(LinkId id, EndpointPortRef from, EndpointPortRef to) {
        LinkRecord record = LinkRecord.pending(id, from, to);
        LinkRecord previous = links.putIfAbsent(id, record);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate Cimulink link id: " + id);
        }
        return record;
    }

    /**
     * The link is kept as a tombstone, so later resolve passes leave it alone rather than reviving
     * it. A null or unknown id yields empty.
     */
    public Optional<LinkRecord> disconnect(LinkId id) {
        if (id == null) {
            return Optional.empty();
        }
        LinkRecord record = links.get(id);
        if (record == null) {
            return Optional.empty();
        }
        LinkRecord tombstoned = record.tombstoned();
        links.put(id, tombstoned);
        return Optional.of(tombstoned);
    }

    /**
     * Live endpoints are remembered before links are re-evaluated. A null registry gives an empty
     * snapshot, which turns every non-tombstoned link to PENDING_BOTH.
     */
    public void resolveLinks(CimulinkEndpointRegistry registry) {
        Map<EndpointId, CimulinkEndpoint> live = registry == null ? Map.of() : registry.snapshot();
        live.values().forEach(this::rememberEndpoint);
        links.replaceAll((key, link) -> resolve(link, live));
    }

    /**
     * Remembers every live endpoint even when no ids are given. After that it re-evaluates only
     * the links whose source or target is among the non-null ids.
     */
    public void resolveLinksForEndpoints(Collection<EndpointId> endpointIds, CimulinkEndpointRegistry registry) {
        Map<EndpointId, CimulinkEndpoint> live = registry == null ? Map.of() : registry.snapshot();
        live.values().forEach(this::rememberEndpoint);
        Set<EndpointId> touched = new LinkedHashSet<>();
        if (endpointIds != null) {
            endpointIds.stream().filter(Objects::nonNull).forEach(touched::add);
        }
        if (touched.isEmpty()) {
            return;
        }
        links.replaceAll((key, link) -> touchesAny(link, touched) ? resolve(link, live) : link);
    }

    /**
     * Unmodifiable copies. Map.copyOf does not keep insertion order, unlike linkRecords and
     * endpointRecords.
     */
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

    /**
     * Live views backed by the maps. They keep insertion order and reflect later changes.
     */
    public Collection<LinkRecord> linkRecords() {
        return links.values();
    }

    public Collection<EndpointRecord> endpointRecords() {
        return endpoints.values();
    }

    /**
     * Clearing first turns mergeMissing into a full load. Within the given collections, the first
     * record seen for an id wins.
     */
    public void replaceAll(Collection<EndpointRecord> endpointRecords, Collection<LinkRecord> linkRecords) {
        endpoints.clear();
        links.clear();
        mergeMissing(endpointRecords, linkRecords);
    }

    /**
     * Records already present win over incoming ones with the same id. Null collections and null
     * elements are skipped.
     */
    public void mergeMissing(Collection<EndpointRecord> endpointRecords, Collection<LinkRecord> linkRecords) {
        if (endpointRecords != null) {
            endpointRecords.stream()
                    .filter(Objects::nonNull)
                    .forEach(record -> endpoints.putIfAbsent(record.id(), record));
        }
        if (linkRecords != null) {
            linkRecords.stream()
                    .filter(Objects::nonNull)
                    .forEach(record -> links.putIfAbsent(record.id(), record));
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the state: tombstoned stays, then
     * missing endpoints, then missing ports, then type mismatch. For example, a link whose source
     * is loaded but whose target is not becomes PENDING_TARGET, and its ports are not examined.
     */
    private static LinkRecord resolve(LinkRecord link, Map<EndpointId, CimulinkEndpoint> live) {
        if (link.state() == LinkState.TOMBSTONED) {
            return link;
        }
        Optional<CimulinkEndpoint> source = Optional.ofNullable(live.get(link.from().endpointId()));
        Optional<CimulinkEndpoint> target = Optional.ofNullable(live.get(link.to().endpointId()));
        if (source.isEmpty() && target.isEmpty()) {
            return link.withState(LinkState.PENDING_BOTH, "Both endpoints are not loaded");
        }
        if (source.isEmpty()) {
            return link.withState(LinkState.PENDING_SOURCE, "Source endpoint is not loaded");
        }
        if (target.isEmpty()) {
            return link.withState(LinkState.PENDING_TARGET, "Target endpoint is not loaded");
        }
        ComponentSchema sourceSchema = source.get().definition().schema();
        ComponentSchema targetSchema = target.get().definition().schema();
        if (!sourceSchema.hasOutput(link.from().port())) {
            return link.withState(LinkState.STALE_SCHEMA, "Source output does not exist: " + link.from());
        }
        if (!targetSchema.hasInput(link.to().port())) {
            return link.withState(LinkState.STALE_SCHEMA, "Target input does not exist: " + link.to());
        }
        SignalType sourceType = sourceSchema.output(link.from().port()).type();
        SignalType targetType = targetSchema.input(link.to().port()).type();
        // The two SignalTypes must be equal by equals. Sharing a kind is not checked separately.
        if (!sourceType.equals(targetType)) {
            return link.withState(LinkState.INVALID, "Type mismatch: " + sourceType.kind() + " cannot connect to " + targetType.kind());
        }
        return link.resolved();
    }

    private static boolean touches(LinkRecord link, EndpointId id) {
        return link.from().endpointId().equals(id) || link.to().endpointId().equals(id);
    }

    private static boolean touchesAny(LinkRecord link, Set<EndpointId> ids) {
        return ids.contains(link.from().endpointId()) || ids.contains(link.to().endpointId());
    }
}
