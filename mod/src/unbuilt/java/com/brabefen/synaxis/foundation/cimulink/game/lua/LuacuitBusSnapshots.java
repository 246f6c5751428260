/*
 * Connects a script component to the plant devices in its owner's own cluster. snapshot reads the
 * outputs of every device whose capabilities allow reading in the current domain into a bus
 * snapshot keyed by device name and port name. writeTargets picks the devices that may receive one
 * bus write. Only real, boolean and three-component vector signals pass in either direction, and a
 * null domain is handled as the game tick.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.core.signal.PortDef;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalKind;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantCapabilities;
import com.brabefen.synaxis.foundation.cimulink.game.body.PlantRecord;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkGameServices;

import java.util.List;

final class LuacuitBusSnapshots {
    private LuacuitBusSnapshots() {
    }

    /**
     * Returns the shared empty snapshot when services or the owner is missing. An output whose
     * default value has an unsupported kind is skipped before any read. A read result is kept only
     * if it is non-null and itself of a supported kind.
     */
    static LuacuitBusSnapshot snapshot(CimulinkGameServices services, EndpointId ownerEndpointId, ExecutionDomain domain) {
        if (services == null || ownerEndpointId == null) {
            return LuacuitBusSnapshot.EMPTY;
        }
        LuacuitBusSnapshot.Builder builder = LuacuitBusSnapshot.builder();
        for (PlantRecord record : services.querySelfClusterPlantPorts(ownerEndpointId)) {
            if (!supportsRead(record.capabilities(), domain)) {
                continue;
            }
            for (PortDef output : record.schema().outputs()) {
                if (!supportsSignal(output.defaultValue())) {
                    continue;
                }
                SignalValue value = services.readPlantOutput(domain, record.endpointId(), output.name());
                if (value != null && supportsSignal(value)) {
                    builder.put(record.deviceName(), output.name(), value);
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns no targets for a missing argument or an unsupported value kind. Otherwise it narrows
     * the devices with the written name in the owner's cluster to those writable in this domain
     * that have an input with that port name whose type accepts the value. Several devices sharing
     * one name can all be targets.
     */
    static List<PlantRecord> writeTargets(CimulinkGameServices services, EndpointId ownerEndpointId, ExecutionDomain domain, LuacuitBusWrite write) {
        if (services == null || ownerEndpointId == null || write == null || !supportsSignal(write.value())) {
            return List.of();
        }
        return services.querySelfClusterPlantPorts(ownerEndpointId, write.deviceName()).stream()
            .filter(record -> supportsWrite(record.capabilities(), domain))
            .filter(record -> record.schema().hasInput(write.portName()))
            .filter(record -> record.schema().input(write.portName()).type().accepts(write.value()))
            .toList();
    }

    private static boolean supportsRead(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        // In either physics substep, reading is allowed when the device supports read-only or
        // control physics.
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            case PHYSICS_SUBSTEP_READONLY, PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsReadonly()
                || capabilities.supportsPhysicsControl();
        };
    }

    private static boolean supportsWrite(PlantCapabilities capabilities, ExecutionDomain domain) {
        if (capabilities == null) {
            return false;
        }
        return switch (domain == null ? ExecutionDomain.GAME_TICK : domain) {
            case GAME_TICK -> capabilities.supportsGameTick();
            // The read-only physics substep never permits writes, whatever the device supports.
            case PHYSICS_SUBSTEP_READONLY -> false;
            case PHYSICS_SUBSTEP_CONTROL -> capabilities.supportsPhysicsControl();
        };
    }

    private static boolean supportsSignal(SignalValue value) {
        if (value == null) {
            return false;
        }
        SignalKind kind = value.kind();
        return kind == SignalKind.REAL || kind == SignalKind.BOOLEAN || kind == SignalKind.VEC3;
    }
}
