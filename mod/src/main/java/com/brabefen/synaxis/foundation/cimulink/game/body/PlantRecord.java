/*
 * Holds an immutable snapshot of one plant: its identity, address, name, component type, schema
 * and capabilities, and whether it was loaded when last seen at a tick. Records are built live
 * from an endpoint or a plant port. unloaded turns a record into a copy that keeps every field but
 * the flag and the tick. Names are stored trimmed and compared case-insensitively through
 * normalize, which the directory also uses for its index keys.
 */
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.CimulinkEndpoint;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

public record PlantRecord(
        EndpointId endpointId,
        EndpointAddress address,
        String deviceName,
        ComponentTypeId componentType,
        ComponentSchema schema,
        PlantCapabilities capabilities,
        boolean loaded,
        long lastSeenTick
) {

    public PlantRecord {
        // Id, address, component type and schema are required; missing capabilities default to
        // empty port lists with every domain off.
        if (endpointId == null) {
            throw new IllegalArgumentException("Plant record requires an endpoint id");
        }
        if (address == null) {
            throw new IllegalArgumentException("Plant record requires an address");
        }
        if (componentType == null) {
            throw new IllegalArgumentException("Plant record requires a component type");
        }
        if (schema == null) {
            throw new IllegalArgumentException("Plant record requires a schema");
        }
        capabilities = capabilities == null ? new PlantCapabilities(List.of(), List.of(), false, false, false) : capabilities;
        // The name is trimmed and falls back to the component type's text when empty; for example
        // "  Pump " becomes "Pump", and a null name becomes the type's toString.
        deviceName = sanitizeName(deviceName, componentType);
    }

    /**
     * Builds a loaded record from an endpoint, taking the name from its display name and the
     * capabilities from its binding.
     */
    public static PlantRecord live(CimulinkEndpoint endpoint, long tick) {
        if (endpoint == null) {
            throw new IllegalArgumentException("Plant record requires an endpoint");
        }
        return new PlantRecord(
                endpoint.id(),
                endpoint.address(),
                endpoint.displayName(),
                endpoint.definition().componentType(),
                endpoint.definition().schema(),
                PlantCapabilities.from(endpoint),
                true,
                tick
        );
    }

    /**
     * Builds a loaded record from a plant port; the constructor still trims the port's device name
     * or replaces it.
     */
    public static PlantRecord live(PlantPort port, long tick) {
        if (port == null) {
            throw new IllegalArgumentException("Plant record requires a plant port");
        }
        return new PlantRecord(
                port.endpointId(),
                port.address(),
                port.deviceName(),
                port.componentType(),
                port.schema(),
                PlantCapabilities.from(port),
                true,
                tick
        );
    }

    /**
     * Returns a copy marked not loaded and stamped with the given tick; the other fields are
     * reused, and the already-sanitized name passes through sanitizing unchanged.
     */
    public PlantRecord unloaded(long tick) {
        return new PlantRecord(
                endpointId,
                address,
                deviceName,
                componentType,
                schema,
                capabilities,
                false,
                tick
        );
    }

    /**
     * The body comes from the address, so a record whose address has no body is never placed in
     * the directory's body index.
     */
    public Optional<BodyId> bodyId() {
        return address.bodyId();
    }

    public boolean matchesName(String queryName) {
        // Compares the trimmed, lower-cased forms of both names, so " PUMP" matches "pump ".
        return normalize(deviceName).equals(normalize(queryName));
    }

    private static String sanitizeName(String deviceName, ComponentTypeId componentType) {
        String candidate = Objects.requireNonNullElse(deviceName, "").trim();
        return candidate.isEmpty() ? componentType.toString() : candidate;
    }

    /**
     * Package-private so BodyPlantDirectory builds index keys the same way matchesName compares
     * names; Locale.ROOT keeps lower-casing independent of the default locale.
     */
    static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
