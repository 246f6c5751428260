/*
 * Snapshot of one Luacuit endpoint's debug state, sent as a packet payload: execution status, an
 * optional diagnostic, console lines and watched values. The compact constructor caps the display
 * name, console lines and watch entries. The factories active and clear build live and blanked
 * snapshots. write and read pass the same limits to the string codec, and read also rejects
 * out-of-range console or watch counts before reading their entries.
 */
package com.brabefen.synaxis.foundation.network;

import com.brabefen.synaxis.Synaxis;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnostic;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitDiagnosticKind;
import com.brabefen.synaxis.foundation.cimulink.game.lua.LuacuitExecutionStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record LuacuitDebugSnapshotPayload(
        boolean active,
        EndpointId endpointId,
        String displayName,
        long tick,
        LuacuitExecutionStatus status,
        LuacuitDiagnostic diagnostic,
        List<String> consoleLines,
        Map<String, String> watchValues
) implements CustomPacketPayload {
    /**
     * These limits bound the payload size. They are counted in chars by truncate and are also
     * passed as the maximum length to writeUtf and readUtf.
     */
    private static final int MAX_DISPLAY_NAME_LENGTH = 128;
    private static final int MAX_DIAGNOSTIC_LENGTH = 512;
    private static final int MAX_CONSOLE_LINES = 8;
    private static final int MAX_CONSOLE_LINE_LENGTH = 256;
    private static final int MAX_WATCH_VALUES = 32;
    private static final int MAX_WATCH_NAME_LENGTH = 64;
    private static final int MAX_WATCH_VALUE_LENGTH = 192;

    public static final Type<LuacuitDebugSnapshotPayload> TYPE =
            new Type<>(Synaxis.id("luacuit_debug_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LuacuitDebugSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(LuacuitDebugSnapshotPayload::write, LuacuitDebugSnapshotPayload::read);

    public LuacuitDebugSnapshotPayload {
        // endpointId is the one field with no default, because write needs its UUID. A null fails
        // here at construction rather than later during encoding.
        if (endpointId == null) {
            throw new IllegalArgumentException("Luacuit debug snapshot requires an endpoint id");
        }
        // A null or blank name becomes "Luacuit", and a 200-char name is cut to its first 128
        // chars. diagnostic is kept as given and may be null.
        displayName = truncate(displayName == null || displayName.isBlank() ? "Luacuit" : displayName, MAX_DISPLAY_NAME_LENGTH);
        status = status == null ? LuacuitExecutionStatus.DISABLED : status;
        // Reassigning the components gives the record capped copies rather than the caller's
        // collections; for example, a 12-line list keeps its first 8 lines.
        consoleLines = copyLimited(consoleLines, MAX_CONSOLE_LINES, MAX_CONSOLE_LINE_LENGTH);
        watchValues = copyLimited(watchValues, MAX_WATCH_VALUES, MAX_WATCH_NAME_LENGTH, MAX_WATCH_VALUE_LENGTH);
    }

    public static LuacuitDebugSnapshotPayload active(
            EndpointId endpointId,
            String displayName,
            long tick,
            LuacuitExecutionStatus status,
            LuacuitDiagnostic diagnostic,
            List<String> consoleLines,
            Map<String, String> watchValues
    ) {
        return new LuacuitDebugSnapshotPayload(true, endpointId, displayName, tick, status, diagnostic, consoleLines, watchValues);
    }

    /**
     * Marks the endpoint inactive with DISABLED status, no diagnostic and empty collections.
     * displayName still goes through the constructor's defaulting.
     */
    public static LuacuitDebugSnapshotPayload clear(EndpointId endpointId, String displayName, long tick) {
        return new LuacuitDebugSnapshotPayload(
                false,
                endpointId,
                displayName,
                tick,
                LuacuitExecutionStatus.DISABLED,
                null,
                List.of(),
                Map.of()
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(active);
        buffer.writeUUID(endpointId.value());
        buffer.writeUtf(displayName, MAX_DISPLAY_NAME_LENGTH);
        buffer.writeVarLong(tick);
        buffer.writeEnum(status);
        // A presence flag precedes the optional diagnostic so read knows whether a kind and
        // message follow.
        buffer.writeBoolean(diagnostic != null);
        if (diagnostic != null) {
            buffer.writeEnum(diagnostic.kind());
            buffer.writeUtf(diagnostic.message(), MAX_DIAGNOSTIC_LENGTH);
        }
        // Each collection is prefixed with its size as a VarInt, and read checks that count
        // against the same maximum.
        buffer.writeVarInt(consoleLines.size());
        consoleLines.forEach(line -> buffer.writeUtf(line, MAX_CONSOLE_LINE_LENGTH));
        buffer.writeVarInt(watchValues.size());
        watchValues.forEach((name, value) -> {
            buffer.writeUtf(name, MAX_WATCH_NAME_LENGTH);
            buffer.writeUtf(value, MAX_WATCH_VALUE_LENGTH);
        });
    }

    private static LuacuitDebugSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        boolean active = buffer.readBoolean();
        EndpointId endpointId = EndpointId.of(buffer.readUUID());
        String displayName = buffer.readUtf(MAX_DISPLAY_NAME_LENGTH);
        long tick = buffer.readVarLong();
        LuacuitExecutionStatus status = buffer.readEnum(LuacuitExecutionStatus.class);
        LuacuitDiagnostic diagnostic = null;
        if (buffer.readBoolean()) {
            diagnostic = new LuacuitDiagnostic(
                    buffer.readEnum(LuacuitDiagnosticKind.class),
                    buffer.readUtf(MAX_DIAGNOSTIC_LENGTH)
            );
        }

        int consoleCount = buffer.readVarInt();
        // Write never produces a negative count or one above MAX_CONSOLE_LINES, since the
        // constructor caps the list. Rejecting such a count stops a bad value from sizing the
        // ArrayList or driving the read loop.
        if (consoleCount < 0 || consoleCount > MAX_CONSOLE_LINES) {
            throw new IllegalArgumentException("Invalid Luacuit debug console line count: " + consoleCount);
        }
        List<String> consoleLines = new ArrayList<>(consoleCount);
        for (int i = 0; i < consoleCount; i++) {
            consoleLines.add(buffer.readUtf(MAX_CONSOLE_LINE_LENGTH));
        }

        int watchCount = buffer.readVarInt();
        if (watchCount < 0 || watchCount > MAX_WATCH_VALUES) {
            throw new IllegalArgumentException("Invalid Luacuit debug watch count: " + watchCount);
        }
        // LinkedHashMap keeps the wire order while reading, and the constructor still runs
        // copyLimited on the result.
        Map<String, String> watchValues = new LinkedHashMap<>();
        for (int i = 0; i < watchCount; i++) {
            watchValues.put(
                    buffer.readUtf(MAX_WATCH_NAME_LENGTH),
                    buffer.readUtf(MAX_WATCH_VALUE_LENGTH)
            );
        }
        // Going through the canonical constructor re-applies the defaults and caps to the decoded
        // values.
        return new LuacuitDebugSnapshotPayload(active, endpointId, displayName, tick, status, diagnostic, consoleLines, watchValues);
    }

    /**
     * Keeps at most maxCount lines in their original order and turns null entries into empty
     * strings before truncating. The list returned by toList is unmodifiable.
     */
    private static List<String> copyLimited(List<String> lines, int maxCount, int maxLength) {
        if (lines == null || lines.isEmpty()) {
            return List.of();
        }
        return lines.stream()
                .limit(maxCount)
                .map(line -> truncate(line == null ? "" : line, maxLength))
                .toList();
    }

    private static Map<String, String> copyLimited(
            Map<String, String> values,
            int maxCount,
            int maxNameLength,
            int maxValueLength
    ) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        // Null keys and values become "" because Map.copyOf rejects nulls. If two keys are equal
        // after truncation, the later entry overwrites the earlier one, so the result can hold
        // fewer entries than maxCount. Map.copyOf returns an unmodifiable map with unspecified
        // iteration order.
        Map<String, String> copy = new LinkedHashMap<>();
        values.entrySet().stream()
                .limit(maxCount)
                .forEach(entry -> copy.put(
                        truncate(entry.getKey() == null ? "" : entry.getKey(), maxNameLength),
                        truncate(entry.getValue() == null ? "" : entry.getValue(), maxValueLength)
                ));
        return Map.copyOf(copy);
    }

    /**
     * Cuts by char count; for example, "abcdef" with maxLength 3 gives "abc", and a null value
     * gives "".
     */
    private static String truncate(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
