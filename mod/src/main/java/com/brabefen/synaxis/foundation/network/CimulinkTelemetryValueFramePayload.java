/*
 * Sends one frame of telemetry samples stamped with the server tick, holding at most 2048 samples.
 * The wire form is a VarLong tick, a VarInt count, then each sample written by
 * CimulinkTelemetrySample's own write. read consumes them in the same order. A producer with more
 * samples must split them across frames, because the constructor throws past the cap.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.telemetry.CimulinkTelemetrySample;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkTelemetryValueFramePayload(long serverTick, List<CimulinkTelemetrySample> samples)
		implements CustomPacketPayload {
	public static final Type<CimulinkTelemetryValueFramePayload> TYPE = new Type<>(Synaxis.id("cimulink_telemetry_value_frame"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkTelemetryValueFramePayload> STREAM_CODEC = StreamCodec.ofMember(
			CimulinkTelemetryValueFramePayload::write,
			CimulinkTelemetryValueFramePayload::read
	);

	private static final int MAX_SAMPLES_PER_PAYLOAD = 2048;

	/**
	 * Null samples become an empty frame. The unmodifiable copy means later changes to the
	 * caller's list do not reach the payload.
	 */
	public CimulinkTelemetryValueFramePayload {
		samples = List.copyOf(samples == null ? List.of() : samples);
		if (samples.size() > MAX_SAMPLES_PER_PAYLOAD) {
			throw new IllegalArgumentException("Too many telemetry samples in one value frame: " + samples.size());
		}
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarLong(serverTick);
		buffer.writeVarInt(samples.size());
		samples.forEach(sample -> sample.write(buffer));
	}

	private static CimulinkTelemetryValueFramePayload read(RegistryFriendlyByteBuf buffer) {
		long serverTick = buffer.readVarLong();
		int count = buffer.readVarInt();
		// The count is checked against the 2048 cap before allocating. A negative or oversized
		// value therefore fails decoding with an exception instead of sizing the list.
		if (count < 0 || count > MAX_SAMPLES_PER_PAYLOAD) {
			throw new IllegalArgumentException("Invalid telemetry sample count: " + count);
		}
		List<CimulinkTelemetrySample> samples = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			samples.add(CimulinkTelemetrySample.read(buffer));
		}
		return new CimulinkTelemetryValueFramePayload(serverTick, samples);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
