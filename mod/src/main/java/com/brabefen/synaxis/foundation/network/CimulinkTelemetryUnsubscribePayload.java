/*
 * Asks to drop telemetry watches, either all of them at once or a list of up to 512 watch ids. The
 * wire form starts with the clearAll flag. When the flag is true nothing follows; otherwise a
 * VarInt count and that many VarInt ids follow. The two static factories are the forms read builds
 * on decode.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record CimulinkTelemetryUnsubscribePayload(boolean clearAll, List<Integer> watchIds) implements CustomPacketPayload {
	public static final Type<CimulinkTelemetryUnsubscribePayload> TYPE = new Type<>(Synaxis.id("cimulink_telemetry_unsubscribe"));
	public static final StreamCodec<RegistryFriendlyByteBuf, CimulinkTelemetryUnsubscribePayload> STREAM_CODEC = StreamCodec.ofMember(
			CimulinkTelemetryUnsubscribePayload::write,
			CimulinkTelemetryUnsubscribePayload::read
	);

	private static final int MAX_WATCH_IDS = 512;

	/**
	 * Null ids become an empty list, and the unmodifiable copy is capped at 512 to match the limit
	 * read enforces.
	 */
	public CimulinkTelemetryUnsubscribePayload {
		watchIds = List.copyOf(watchIds == null ? List.of() : watchIds);
		if (watchIds.size() > MAX_WATCH_IDS) {
			throw new IllegalArgumentException("Too many telemetry watch ids in one unsubscribe payload: " + watchIds.size());
		}
	}

	public static CimulinkTelemetryUnsubscribePayload clearAllWatches() {
		return new CimulinkTelemetryUnsubscribePayload(true, List.of());
	}

	public static CimulinkTelemetryUnsubscribePayload watchIds(List<Integer> watchIds) {
		return new CimulinkTelemetryUnsubscribePayload(false, watchIds);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(clearAll);
		// A clear-all payload ends after the flag, so ids passed together with clearAll true never
		// reach the wire. The receiver instead gets clearAllWatches() with an empty list.
		if (clearAll) {
			return;
		}
		buffer.writeVarInt(watchIds.size());
		watchIds.forEach(buffer::writeVarInt);
	}

	private static CimulinkTelemetryUnsubscribePayload read(RegistryFriendlyByteBuf buffer) {
		boolean clearAll = buffer.readBoolean();
		if (clearAll) {
			return clearAllWatches();
		}
		int count = buffer.readVarInt();
		// Validating the count first keeps a negative or oversized VarInt from sizing the
		// ArrayList.
		if (count < 0 || count > MAX_WATCH_IDS) {
			throw new IllegalArgumentException("Invalid telemetry unsubscribe watch count: " + count);
		}
		List<Integer> watchIds = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			watchIds.add(buffer.readVarInt());
		}
		return watchIds(watchIds);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
