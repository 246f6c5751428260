/*
 * Holds the saved snapshot of Cimulink endpoints and the links between them, and converts it to
 * and from NBT. The compact constructor normalises every instance: it drops null and duplicate
 * endpoints, keeping the first of each id. It then keeps only links whose two ids both appear
 * among those endpoints, deduplicated on all four link fields. toTag writes a version with the
 * endpoint and link lists. fromTag rejects any other version, skips malformed entries and rebuilds
 * through the same constructor, so read and written manifests obey the same rules.
 */
package com.brabefen.synaxis.compat.sableblueprint.cimulink;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.compat.sableblueprint.SynaxisBlueprintBlockRef;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public record CimulinkBlueprintManifest(List<EndpointEntry> endpoints, List<LinkEntry> links) {
    public static final ResourceLocation EVENT_ID = Synaxis.id("sable_blueprint/cimulink");

    /**
     * fromTag accepts only this exact value; because getInt reads a missing key as 0, an
     * unversioned tag is rejected.
     */
    private static final int VERSION = 1;

    private static final String VERSION_TAG = "version";
    private static final String ENDPOINTS_TAG = "endpoints";
    private static final String LINKS_TAG = "links";

    private static final String ENDPOINT_ID_TAG = "endpoint_id";
    private static final String REF_TAG = "ref";

    private static final String FROM_ENDPOINT_TAG = "from_endpoint";
    private static final String FROM_PORT_TAG = "from_port";
    private static final String TO_ENDPOINT_TAG = "to_endpoint";
    private static final String TO_PORT_TAG = "to_port";

    /**
     * Order matters: links are filtered against the already normalised endpoint list.
     */
    public CimulinkBlueprintManifest {
        endpoints = normalizeEndpoints(endpoints);
        links = normalizeLinks(links, endpoints);
    }

    /**
     * Checking endpoints is enough, since normalizeLinks returns no links when there are no
     * endpoints.
     */
    public boolean isEmpty() {
        return endpoints.isEmpty();
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt(VERSION_TAG, VERSION);

        ListTag endpointTags = new ListTag();
        for (EndpointEntry endpoint : endpoints) {
            CompoundTag endpointTag = new CompoundTag();
            // Each endpoint is written as its saved UUID plus the nested compound produced by its
            // block ref.
            endpointTag.putUUID(ENDPOINT_ID_TAG, endpoint.oldEndpointId().value());
            endpointTag.put(REF_TAG, endpoint.ref().toTag());
            endpointTags.add(endpointTag);
        }
        tag.put(ENDPOINTS_TAG, endpointTags);

        ListTag linkTags = new ListTag();
        for (LinkEntry link : links) {
            CompoundTag linkTag = new CompoundTag();
            linkTag.putUUID(FROM_ENDPOINT_TAG, link.fromEndpointId().value());
            linkTag.putString(FROM_PORT_TAG, link.fromPort());
            linkTag.putUUID(TO_ENDPOINT_TAG, link.toEndpointId().value());
            linkTag.putString(TO_PORT_TAG, link.toPort());
            linkTags.add(linkTag);
        }
        tag.put(LINKS_TAG, linkTags);

        return tag;
    }

    public static java.util.Optional<CimulinkBlueprintManifest> fromTag(CompoundTag tag) {
        // A null tag or a version mismatch yields no manifest rather than a partial one.
        if (tag == null || tag.getInt(VERSION_TAG) != VERSION) {
            return java.util.Optional.empty();
        }

        List<EndpointEntry> endpoints = new ArrayList<>();
        // getList gives an empty list when the key is absent or holds another element type, so the
        // loop then does nothing.
        ListTag endpointTags = tag.getList(ENDPOINTS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < endpointTags.size(); i++) {
            CompoundTag endpointTag = endpointTags.getCompound(i);
            // Entries missing either field are skipped, and a ref that fails to parse is dropped
            // by the ifPresent below.
            if (!endpointTag.hasUUID(ENDPOINT_ID_TAG) || !endpointTag.contains(REF_TAG, Tag.TAG_COMPOUND)) {
                continue;
            }
            SynaxisBlueprintBlockRef.fromTag(endpointTag.getCompound(REF_TAG)).ifPresent(ref -> endpoints.add(new EndpointEntry(
                    EndpointId.of(endpointTag.getUUID(ENDPOINT_ID_TAG)),
                    ref
            )));
        }

        List<LinkEntry> links = new ArrayList<>();
        ListTag linkTags = tag.getList(LINKS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < linkTags.size(); i++) {
            CompoundTag linkTag = linkTags.getCompound(i);
            if (!linkTag.hasUUID(FROM_ENDPOINT_TAG) || !linkTag.hasUUID(TO_ENDPOINT_TAG)) {
                continue;
            }
            String fromPort = linkTag.getString(FROM_PORT_TAG);
            String toPort = linkTag.getString(TO_PORT_TAG);
            // getString reads a missing key as an empty string, so this check also covers absent
            // ports before LinkEntry would throw.
            if (fromPort.isBlank() || toPort.isBlank()) {
                continue;
            }
            try {
                links.add(new LinkEntry(
                        EndpointId.of(linkTag.getUUID(FROM_ENDPOINT_TAG)),
                        fromPort,
                        EndpointId.of(linkTag.getUUID(TO_ENDPOINT_TAG)),
                        toPort
                ));
            } catch (IllegalArgumentException ignored) {
                // Malformed link entries are skipped.
            }
        }

        // The constructor removes duplicates and links to unknown endpoints. For example, a link
        // whose from endpoint was skipped above for lacking a ref is discarded here.
        CimulinkBlueprintManifest manifest = new CimulinkBlueprintManifest(endpoints, links);
        return manifest.isEmpty() ? java.util.Optional.empty() : java.util.Optional.of(manifest);
    }

    private static List<EndpointEntry> normalizeEndpoints(List<EndpointEntry> endpoints) {
        if (endpoints == null || endpoints.isEmpty()) {
            return List.of();
        }

        // putIfAbsent keeps the first entry per id. For example, A with ref1, A with ref2, then B
        // becomes A with ref1, then B.
        Map<EndpointId, EndpointEntry> unique = new LinkedHashMap<>();
        for (EndpointEntry endpoint : endpoints) {
            if (endpoint == null) {
                continue;
            }
            unique.putIfAbsent(endpoint.oldEndpointId(), endpoint);
        }
        return List.copyOf(unique.values());
    }

    private static List<LinkEntry> normalizeLinks(List<LinkEntry> links, List<EndpointEntry> endpoints) {
        // Without endpoints no link can be valid, so the result is empty regardless of the input
        // links.
        if (links == null || links.isEmpty() || endpoints.isEmpty()) {
            return List.of();
        }

        Set<EndpointId> endpointIds = endpoints.stream()
                .map(EndpointEntry::oldEndpointId)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // Keyed on all four link fields through record equality, in first-seen order; the same
        // ends with a different port count as distinct links.
        Map<LinkKey, LinkEntry> unique = new LinkedHashMap<>();
        for (LinkEntry link : links) {
            if (link == null
                    || !endpointIds.contains(link.fromEndpointId())
                    || !endpointIds.contains(link.toEndpointId())) {
                continue;
            }
            unique.putIfAbsent(LinkKey.from(link), link);
        }
        return List.copyOf(unique.values());
    }

    /**
     * oldEndpointId is the id from the saved world; on placement it only serves as a key for
     * finding the new endpoint id.
     */
    public record EndpointEntry(EndpointId oldEndpointId, SynaxisBlueprintBlockRef ref) {
        public EndpointEntry {
            if (oldEndpointId == null) {
                throw new IllegalArgumentException("Cimulink blueprint endpoint requires an old endpoint id");
            }
            if (ref == null) {
                throw new IllegalArgumentException("Cimulink blueprint endpoint requires a block ref");
            }
        }
    }

    /**
     * The IllegalArgumentException thrown here is what the save and load paths catch to skip a bad
     * link.
     */
    public record LinkEntry(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        public LinkEntry {
            if (fromEndpointId == null || toEndpointId == null) {
                throw new IllegalArgumentException("Cimulink blueprint link requires endpoint ids");
            }
            if (fromPort == null || fromPort.isBlank() || toPort == null || toPort.isBlank()) {
                throw new IllegalArgumentException("Cimulink blueprint link requires ports");
            }
        }
    }

    /**
     * Map key carrying the same four fields as LinkEntry, compared by record equality.
     */
    private record LinkKey(EndpointId fromEndpointId, String fromPort, EndpointId toEndpointId, String toPort) {
        private static LinkKey from(LinkEntry link) {
            return new LinkKey(link.fromEndpointId(), link.fromPort(), link.toEndpointId(), link.toPort());
        }
    }
}
