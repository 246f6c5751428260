/*
 * Addresses one observable telemetry value and encodes it for network packets: either a named
 * input or output signal at a circuit node path under a root endpoint, or a named Luacuit watch
 * value. The compact constructor fills defaults and validates, so addresses built by the factories
 * and addresses decoded from packets end in the same checked form. write and read must keep the
 * same field order: endpoint UUID, segment count, segments, kind, name.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.circuit.CircuitNodePath;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record CimulinkTelemetryAddress(
    EndpointId rootEndpointId,
    CircuitNodePath path,
    CimulinkTelemetryKind kind,
    String name
) {

    /**
     * Upper bound that read accepts for the path segment count, checked before any segment is
     * read.
     */
    private static final int MAX_PATH_SEGMENTS = 32;

    public CimulinkTelemetryAddress {
        if (rootEndpointId == null) {
            throw new IllegalArgumentException("Telemetry address requires a root endpoint");
        }
        // A null path becomes the root path and a null kind becomes OUTPUT; the name is replaced
        // by whatever CimulinkNames.requireName returns.
        path = path == null ? CircuitNodePath.root() : path;
        kind = kind == null ? CimulinkTelemetryKind.OUTPUT : kind;
        name = CimulinkNames.requireName(name, "telemetry signal");
    }

    public static CimulinkTelemetryAddress input(EndpointId endpointId, String name) {
        return new CimulinkTelemetryAddress(endpointId, CircuitNodePath.root(), CimulinkTelemetryKind.INPUT, name);
    }

    public static CimulinkTelemetryAddress input(EndpointId endpointId, CircuitNodePath path, String name) {
        return new CimulinkTelemetryAddress(endpointId, path, CimulinkTelemetryKind.INPUT, name);
    }

    public static CimulinkTelemetryAddress output(EndpointId endpointId, String name) {
        return new CimulinkTelemetryAddress(endpointId, CircuitNodePath.root(), CimulinkTelemetryKind.OUTPUT, name);
    }

    public static CimulinkTelemetryAddress output(EndpointId endpointId, CircuitNodePath path, String name) {
        return new CimulinkTelemetryAddress(endpointId, path, CimulinkTelemetryKind.OUTPUT, name);
    }

    /**
     * Luacuit watch addresses always use the root path.
     */
    public static CimulinkTelemetryAddress luacuitWatch(EndpointId endpointId, String name) {
        return new CimulinkTelemetryAddress(endpointId, CircuitNodePath.root(), CimulinkTelemetryKind.LUACUIT_WATCH, name);
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(this.rootEndpointId.value());
        List<String> segments = this.path.segments();
        buffer.writeVarInt(segments.size());
        segments.forEach(buffer::writeUtf);
        buffer.writeEnum(this.kind);
        buffer.writeUtf(this.name);
    }

    public static CimulinkTelemetryAddress read(RegistryFriendlyByteBuf buffer) {
        EndpointId rootEndpointId = EndpointId.of(buffer.readUUID());
        int segmentCount = buffer.readVarInt();
        // Rejects negative or oversized counts, such as 33, with IllegalArgumentException before
        // allocating the list.
        if (segmentCount < 0 || segmentCount > MAX_PATH_SEGMENTS) {
            throw new IllegalArgumentException("Invalid telemetry path segment count: " + segmentCount);
        }
        List<String> segments = new ArrayList<>(segmentCount);
        for (int index = 0; index < segmentCount; index++) {
            segments.add(buffer.readUtf());
        }
        // Java evaluates arguments left to right, so the enum is read before the name, matching
        // the order in write.
        return new CimulinkTelemetryAddress(
            rootEndpointId,
            new CircuitNodePath(segments),
            buffer.readEnum(CimulinkTelemetryKind.class),
            buffer.readUtf()
        );
    }
}
