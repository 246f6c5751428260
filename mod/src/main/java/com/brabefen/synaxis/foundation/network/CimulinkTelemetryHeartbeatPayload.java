/*
 * Defines a custom packet payload with no fields, so it carries nothing beyond its type id.
 * Writing emits no bytes and reading always returns the shared INSTANCE, so decoding never
 * allocates a new record.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkTelemetryHeartbeatPayload() implements CustomPacketPayload {
	public static final CimulinkTelemetryHeartbeatPayload INSTANCE = new CimulinkTelemetryHeartbeatPayload();

	public static final Type<CimulinkTelemetryHeartbeatPayload> TYPE = new Type<>(Synaxis.id("cimulink_telemetry_heartbeat"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkTelemetryHeartbeatPayload> STREAM_CODEC = StreamCodec.ofMember(
			CimulinkTelemetryHeartbeatPayload::write,
			CimulinkTelemetryHeartbeatPayload::read
	);

	private void write(RegistryFriendlyByteBuf buffer) {
	}

	/**
	 * Returns the shared instance instead of constructing one, so every decoded heartbeat is the
	 * same object.
	 */
	private static CimulinkTelemetryHeartbeatPayload read(RegistryFriendlyByteBuf buffer) {
		return INSTANCE;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
