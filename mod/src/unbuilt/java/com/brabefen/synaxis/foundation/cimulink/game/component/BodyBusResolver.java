/*
 * Finds the plant records a bus can reach from its owner endpoint and narrows them to the ones fit
 * for one port. Each public method except selectionMap starts from a private targets overload.
 * That overload asks the game services for plant ports on the owner's own body or on its cluster.
 * catalog and uiCatalog pass the whole list to their catalog builders. readTargets and
 * writeTargets filter it by device name, port presence, exact signal type and what the plant
 * supports in the current execution domain. A null services or owner gives an empty list.
 */
package com.brabefen.synaxis.foundation.cimulink.game.component;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BodyBusResolver {

    private BodyBusResolver() {
    }

    public static BusPortCatalog catalog(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope
    ) {
        return BusPortCatalog.from(targets(services, ownerEndpointId, scope));
    }

    public static BusUiCatalog uiCatalog(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope
    ) {
        return BusUiLogic.buildCatalog(targets(services, ownerEndpointId, scope));
    }

    public static List<PlantRecord> readTargets(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope,
        BusPortSpec spec,
        ExecutionDomain domain
    ) {
        // A non-null spec sends its device name to the query, and the first filter checks the name
        // again. A null spec passes no record, because the first filter fails before any later
        // filter reads spec.
        return targets(services, ownerEndpointId, scope, spec == null ? null : spec.deviceName()).stream()
            .filter(record -> spec != null && record.matchesName(spec.deviceName()))
            .filter(record -> record.schema().hasOutput(spec.plantPortName()))
            .filter(record -> record.schema().output(spec.plantPortName()).type().equals(spec.signalType()))
            .filter(record -> supportsRead(record.capabilities(), domain))
            .toList();
    }

    public static List<PlantRecord> writeTargets(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope,
        BusPortSpec spec,
        ExecutionDomain domain
    ) {
        // This mirrors readTargets on the plant's input side: the plant needs an input port of
        // that name with exactly the spec's signal type, and write support in the domain.
        return targets(services, ownerEndpointId, scope, spec == null ? null : spec.deviceName()).stream()
            .filter(record -> spec != null && record.matchesName(spec.deviceName()))
            .filter(record -> record.schema().hasInput(spec.plantPortName()))
            .filter(record -> record.schema().input(spec.plantPortName()).type().equals(spec.signalType()))
            .filter(record -> supportsWrite(record.capabilities(), domain))
            .toList();
    }

    public static Map<String, BusPortSpec> selectionMap(List<BusPortCatalog.Entry> entries) {
        Map<String, BusPortSpec> byHumanName = new LinkedHashMap<>();
        // Both a null list and an empty list give an empty map.
        if (entries == null) {
            return Map.of();
        }
        // putIfAbsent keeps the first spec for each normalized human name. If two entries
        // normalize to the same key, the later one is dropped.
        entries.forEach(entry -> byHumanName.putIfAbsent(BusPortSpec.normalizeHumanName(entry.spec().humanName()), entry.spec()));
        return Map.copyOf(byHumanName);
    }

    private static boolean supportsRead(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        // A null domain is treated as GAME_TICK. Both physics substep domains allow reads when the
        // plant supports either read-only or control physics.
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsReadonly() || capabilities.supportsPhysicsControl();
        };
    }

    private static boolean supportsWrite(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        // Writes are never allowed in the read-only substep. The control substep needs physics
        // control support specifically.
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsControl();
            case PHYSICS_SUBSTEP_READONLY -> false;
        };
    }

    private static List<PlantRecord> targets(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope
    ) {
        if (services == null || ownerEndpointId == null) {
            return List.of();
        }

        // A null scope falls back to SELF_CLUSTER, and the named overload uses the same default.
        return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
            case SELF_BODY -> services.querySelfBodyPlantPorts(ownerEndpointId);
            case SELF_CLUSTER -> services.querySelfClusterPlantPorts(ownerEndpointId);
        };
    }

    private static List<PlantRecord> targets(
        CimulinkGameServices services,
        EndpointId ownerEndpointId,
        BusScope scope,
        String deviceName
    ) {
        if (services == null || ownerEndpointId == null) {
            return List.of();
        }
        // With no usable device name, the query is not narrowed here, and the caller's stream
        // filters do the matching.
        if (deviceName == null || deviceName.isBlank()) {
            return targets(services, ownerEndpointId, scope);
        }

        return switch (scope == null ? BusScope.SELF_CLUSTER : scope) {
            case SELF_BODY -> services.querySelfBodyPlantPorts(ownerEndpointId, deviceName);
            case SELF_CLUSTER -> services.querySelfClusterPlantPorts(ownerEndpointId, deviceName);
        };
    }
}
