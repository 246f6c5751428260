/*
 * Carries a list of telemetry watches in one custom packet, capped at 512 entries both when built
 * and when decoded. The wire form is a VarInt count followed by each watch encoded by
 * CimulinkTelemetryWatch's own write. read consumes the same fields in the same order, so the two
 * methods must change together.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetryWatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkTelemetrySubscribePayload(List<CimulinkTelemetryWatch> watches) implements CustomPacketPayload {
	public static final Type<CimulinkTelemetrySubscribePayload> TYPE = new Type<>(Synaxis.id("cimulink_telemetry_subscribe"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkTelemetrySubscribePayload> STREAM_CODEC = StreamCodec.ofMember(
			CimulinkTelemetrySubscribePayload::write,
			CimulinkTelemetrySubscribePayload::read
	);

	private static final int MAX_WATCHES_PER_PAYLOAD = 512;

	/**
	 * Null becomes an empty list, and List.copyOf makes an unmodifiable copy that also throws on
	 * null elements. A list of 513 watches is rejected here, so write can never emit a count that
	 * read would refuse.
	 */
	public CimulinkTelemetrySubscribePayload {
		watches = List.copyOf(watches == null ? List.of() : watches);
		if (watches.size() > MAX_WATCHES_PER_PAYLOAD) {
			throw new IllegalArgumentException("Too many telemetry watches in one subscribe payload: " + watches.size());
		}
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(watches.size());
		watches.forEach(watch -> watch.write(buffer));
	}

	private static CimulinkTelemetrySubscribePayload read(RegistryFriendlyByteBuf buffer) {
		int count = buffer.readVarInt();
		// The count is validated first, so a negative or oversized VarInt fails with an exception
		// before it can size the ArrayList.
		if (count < 0 || count > MAX_WATCHES_PER_PAYLOAD) {
			throw new IllegalArgumentException("Invalid telemetry subscribe watch count: " + count);
		}
		List<CimulinkTelemetryWatch> watches = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			watches.add(CimulinkTelemetryWatch.read(buffer));
		}
		return new CimulinkTelemetrySubscribePayload(watches);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
