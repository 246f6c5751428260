/*
 * Builds read snapshots of plant output ports in an execution owner's cluster, and picks the plant
 * records that a bus write should reach. Both snapshot overloads query the owner's cluster records
 * through the services object and hand each record to snapshotRecordOutputs. That method filters
 * by read capability for the domain, by signal kind (REAL, BOOLEAN or VEC3) and, when a request
 * set is given, by device/port ref. The request-driven overload groups refs by device first, so it
 * queries only the named devices. writeTargets applies the matching write-side rules, and the
 * capability checks treat a null domain as GAME_TICK.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalType;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LuacuitBusSnapshots {
    private LuacuitBusSnapshots() {
    }

    /**
     * Reads every supported output of every cluster record; the null request set passed below
     * means no per-port filtering.
     */
    static LuacuitBusSnapshot snapshot(
        CimulinkGameServices services,
        CimulinkExecutionOwner owner,
        ExecutionDomain domain
    ) {
        // Missing services or an absent owner yields the shared EMPTY snapshot without any query.
        if (services == null || owner == null || !owner.present()) {
            return LuacuitBusSnapshot.EMPTY;
        }

        LuacuitBusSnapshot.Builder snapshot = LuacuitBusSnapshot.builder();
        for (PlantRecord record : services.queryOwnerClusterPlantPorts(owner)) {
            snapshotRecordOutputs(services, domain, snapshot, record, null);
        }
        return snapshot.build();
    }

    static LuacuitBusSnapshot snapshot(
        CimulinkGameServices services,
        CimulinkExecutionOwner owner,
        ExecutionDomain domain,
        Set<LuacuitBusSnapshot.BusPortRef> requestedReads
    ) {
        if (services == null || owner == null || !owner.present()) {
            return LuacuitBusSnapshot.EMPTY;
        }
        // Unlike the unfiltered overload, a null or empty request set reads nothing rather than
        // everything.
        if (requestedReads == null || requestedReads.isEmpty()) {
            return LuacuitBusSnapshot.EMPTY;
        }
        LuacuitBusSnapshot.Builder snapshot = LuacuitBusSnapshot.builder();
        // Example: requests {(pump,flow), (pump,on), (tank,level)} group into pump→2 refs and
        // tank→1 ref, so only two device queries run, each filtered by its own refs.
        for (Map.Entry<String, Set<LuacuitBusSnapshot.BusPortRef>> entry : byDevice(requestedReads).entrySet()) {
            for (PlantRecord record : services.queryOwnerClusterPlantPorts(owner, entry.getKey())) {
                snapshotRecordOutputs(services, domain, snapshot, record, entry.getValue());
            }
        }
        return snapshot.build();
    }

    static List<PlantRecord> writeTargets(
        CimulinkGameServices services,
        CimulinkExecutionOwner owner,
        ExecutionDomain domain,
        LuacuitBusWrite write
    ) {
        // An unsupported or null value kind is rejected before any query, so such writes reach no
        // target.
        if (services == null || owner == null || !owner.present() || write == null || !supportsSignal(write.value())) {
            return List.of();
        }
        // hasInput is checked before input(name) is looked up, so the type test only runs on ports
        // the schema declares; a record must pass all three filters.
        return services.queryOwnerClusterPlantPorts(owner, write.deviceName()).stream()
            .filter(record -> supportsWrite(record.capabilities(), domain))
            .filter(record -> record.schema().hasInput(write.portName()))
            .filter(record -> record.schema().input(write.portName()).type().accepts(write.value()))
            .toList();
    }

    /**
     * For reads, both physics substep domains accept either the readonly or the control
     * capability.
     */
    private static boolean supportsRead(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsReadonly()
                || capabilities.supportsPhysicsControl();
        };
    }

    /**
     * For writes, a readonly substep never targets any plant, and the control substep needs the
     * control capability itself.
     */
    private static boolean supportsWrite(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY -> false;
            case PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsControl();
        };
    }

    private static void snapshotRecordOutputs(
        CimulinkGameServices services,
        ExecutionDomain domain,
        LuacuitBusSnapshot.Builder snapshot,
        PlantRecord record,
        Set<LuacuitBusSnapshot.BusPortRef> requestedReads
    ) {
        // A record without read capability for this domain adds nothing to the snapshot.
        if (!supportsRead(record.capabilities(), domain)) {
            return;
        }
        for (PortDef port : record.schema().outputs()) {
            if (!supportsSignal(port.type())) {
                continue;
            }
            LuacuitBusSnapshot.BusPortRef ref = LuacuitBusSnapshot.BusPortRef.of(record.deviceName(), port.name());
            // A null request set lets every supported port through; otherwise only the exact
            // device/port refs requested are read.
            if (requestedReads != null && !requestedReads.contains(ref)) {
                continue;
            }
            SignalValue value = services.readPlantOutput(domain, record.endpointId(), port.name());
            // The kind of the value actually read is checked again, because it may differ from the
            // declared port type or be null; such values are left out.
            if (value != null && supportsSignal(value)) {
                snapshot.put(record.deviceName(), port.name(), value);
            }
        }
    }

    private static Map<String, Set<LuacuitBusSnapshot.BusPortRef>> byDevice(
        Set<LuacuitBusSnapshot.BusPortRef> requestedReads
    ) {
        // LinkedHashMap keeps devices in first-seen order of the request set, and null refs are
        // dropped rather than grouped.
        Map<String, Set<LuacuitBusSnapshot.BusPortRef>> grouped = new LinkedHashMap<>();
        requestedReads.forEach(ref -> {
            if (ref != null) {
                grouped.computeIfAbsent(ref.deviceName(), ignored -> new LinkedHashSet<>()).add(ref);
            }
        });
        return grouped;
    }

    private static boolean supportsSignal(SignalValue value) {
        return value != null && supportsSignal(value.kind());
    }

    private static boolean supportsSignal(SignalType type) {
        return type != null && supportsSignal(type.kind());
    }

    /**
     * Defines the accepted kinds once, for both the value and the type overloads.
     */
    private static boolean supportsSignal(SignalKind kind) {
        return kind == SignalKind.REAL || kind == SignalKind.BOOLEAN || kind == SignalKind.VEC3;
    }
}
