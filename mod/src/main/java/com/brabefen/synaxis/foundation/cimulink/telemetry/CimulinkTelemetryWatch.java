/*
 * Describes one telemetry watch a client asks for, along with its wire form. The compact
 * constructor normalises every instance, including those built by read, so a null mode or a zero
 * interval never leaves this type.
 */
package com.brabefen.synaxis.foundation.cimulink.telemetry;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record CimulinkTelemetryWatch(
        int watchId,
        CimulinkTelemetryAddress address,
        CimulinkTelemetryMode mode,
        int sampleIntervalTicks,
        int sendIntervalTicks
) {
    public CimulinkTelemetryWatch {
        if (watchId <= 0) {
            throw new IllegalArgumentException("Telemetry watch id must be positive");
        }
        if (address == null) {
            throw new IllegalArgumentException("Telemetry watch requires an address");
        }
        mode = mode == null ? CimulinkTelemetryMode.LIVE_VALUE : mode;
        // Intervals are clamped in order: sample first, then send is raised to at least the
        // clamped sample, so (0, 0) becomes (1, 1) and (5, 2) becomes (5, 5).
        sampleIntervalTicks = Math.max(1, sampleIntervalTicks);
        sendIntervalTicks = Math.max(sampleIntervalTicks, sendIntervalTicks);
    }

    /**
     * The write order must match the argument order in read, because the buffer carries no field
     * tags.
     */
    public void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(watchId);
        address.write(buffer);
        buffer.writeEnum(mode);
        buffer.writeVarInt(sampleIntervalTicks);
        buffer.writeVarInt(sendIntervalTicks);
    }

    public static CimulinkTelemetryWatch read(RegistryFriendlyByteBuf buffer) {
        return new CimulinkTelemetryWatch(
                buffer.readVarInt(),
                CimulinkTelemetryAddress.read(buffer),
                buffer.readEnum(CimulinkTelemetryMode.class),
                buffer.readVarInt(),
                buffer.readVarInt()
        );
    }
}
