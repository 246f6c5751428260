/*
 * Finds the plant records, which are device ports on bodies, that a bus can list, read from or
 * write to. The scope chooses between the owner's own body and its cluster, with null meaning
 * cluster, and a non-blank device name switches to the services' name-filtered queries. catalog
 * and uiCatalog serve configuration and look plants up by EndpointId; readTargets and writeTargets
 * serve execution through a CimulinkExecutionOwner and keep only records whose name, port, signal
 * type and capabilities fit the spec and execution domain.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BodyBusResolver {
    private BodyBusResolver() {
    }

    public static BusPortCatalog catalog(CimulinkGameServices services, EndpointId ownerEndpointId, BusScope scope) {
        List<PlantRecord> records = targets(services, ownerEndpointId, scope);
        return BusPortCatalog.from(records);
    }

    public static BusUiCatalog uiCatalog(CimulinkGameServices services, EndpointId ownerEndpointId, BusScope scope) {
        return BusUiLogic.buildCatalog(targets(services, ownerEndpointId, scope));
    }

    /**
     * A record is kept only if its name matches, its schema has an output with the spec's plant
     * port name and exactly the spec's signal type, and its capabilities allow reading in the
     * domain; a null spec or an absent owner gives an empty list.
     */
    public static List<PlantRecord> readTargets(
            CimulinkGameServices services,
            CimulinkExecutionOwner owner,
            BusScope scope,
            BusPortSpec spec,
            ExecutionDomain domain
    ) {
        // The spec != null check in the first filter rejects every record when spec is null, so
        // the later filters, which dereference spec, never run on a null spec.
        return targets(services, owner, scope, spec == null ? null : spec.deviceName()).stream()
                .filter(record -> spec != null && record.matchesName(spec.deviceName()))
                .filter(record -> record.schema().hasOutput(spec.plantPortName()))
                .filter(record -> record.schema().output(spec.plantPortName()).type().equals(spec.signalType()))
                .filter(record -> supportsRead(record.capabilities(), domain))
                .toList();
    }

    /**
     * Mirrors readTargets but checks the schema's inputs and uses write support, so in
     * PHYSICS_SUBSTEP_READONLY this always returns an empty list.
     */
    public static List<PlantRecord> writeTargets(
            CimulinkGameServices services,
            CimulinkExecutionOwner owner,
            BusScope scope,
            BusPortSpec spec,
            ExecutionDomain domain
    ) {
        return targets(services, owner, scope, spec == null ? null : spec.deviceName()).stream()
                .filter(record -> spec != null && record.matchesName(spec.deviceName()))
                .filter(record -> record.schema().hasInput(spec.plantPortName()))
                .filter(record -> record.schema().input(spec.plantPortName()).type().equals(spec.signalType()))
                .filter(record -> supportsWrite(record.capabilities(), domain))
                .toList();
    }

    /**
     * Keys are normalized human names, and when two entries normalize to the same name the first
     * one wins; the result is unmodifiable, and null input gives an empty map.
     */
    public static Map<String, BusPortSpec> selectionMap(List<BusPortCatalog.Entry> entries) {
        Map<String, BusPortSpec> byHumanName = new LinkedHashMap<>();
        if (entries == null) {
            return Map.of();
        }
        entries.forEach(entry -> byHumanName.putIfAbsent(BusPortSpec.normalizeHumanName(entry.spec().humanName()), entry.spec()));
        return Map.copyOf(byHumanName);
    }

    /**
     * Null capabilities never match, and a null domain counts as GAME_TICK; both physics domains
     * accept a plant that supports either physics mode, since a control-capable plant can also be
     * read.
     */
    private static boolean supportsRead(PlantCapabilities capabilities, com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        return switch (domain == null ? com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsReadonly()
                    || capabilities.supportsPhysicsControl();
        };
    }

    /**
     * Writing is stricter than reading: the read-only physics substep never writes, and the
     * control substep needs physics-control support specifically.
     */
    private static boolean supportsWrite(PlantCapabilities capabilities, com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        return switch (domain == null ? com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY -> false;
            case PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsControl();
        };
    }

    /**
     * An owner that is absent gives no targets; a blank or null device name falls back to the
     * unfiltered body or cluster query.
     */
    private static List<PlantRecord> targets(CimulinkGameServices services, CimulinkExecutionOwner owner, BusScope scope, String deviceName) {
        if (services == null || owner == null || !owner.present()) {
            return List.of();
        }
        if (deviceName == null || deviceName.isBlank()) {
            return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
                case SELF_BODY -> services.queryOwnerBodyPlantPorts(owner);
                case SELF_CLUSTER -> services.queryOwnerClusterPlantPorts(owner);
            };
        }
        return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
            case SELF_BODY -> services.queryOwnerBodyPlantPorts(owner, deviceName);
            case SELF_CLUSTER -> services.queryOwnerClusterPlantPorts(owner, deviceName);
        };
    }

    private static List<PlantRecord> targets(CimulinkGameServices services, EndpointId ownerEndpointId, BusScope scope) {
        if (services == null || ownerEndpointId == null) {
            return List.of();
        }
        return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
            case SELF_BODY -> services.querySelfBodyPlantPorts(ownerEndpointId);
            case SELF_CLUSTER -> services.querySelfClusterPlantPorts(ownerEndpointId);
        };
    }

    /**
     * Same fallback as the owner overload: a blank device name defers to the unfiltered EndpointId
     * query.
     */
    private static List<PlantRecord> targets(CimulinkGameServices services, EndpointId ownerEndpointId, BusScope scope, String deviceName) {
        if (services == null || ownerEndpointId == null) {
            return List.of();
        }
        if (deviceName == null || deviceName.isBlank()) {
            return targets(services, ownerEndpointId, scope);
        }
        return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
            case SELF_BODY -> services.querySelfBodyPlantPorts(ownerEndpointId, deviceName);
            case SELF_CLUSTER -> services.querySelfClusterPlantPorts(ownerEndpointId, deviceName);
        };
    }
}
