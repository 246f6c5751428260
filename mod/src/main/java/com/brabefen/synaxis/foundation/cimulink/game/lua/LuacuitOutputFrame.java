/*
 * Holds, as an immutable record, the result of one script run: named outputs, a state patch,
 * console lines, bus writes, observed bus reads, wireless writes and watch values. The shorter
 * constructors set the fields they do not take to empty lists or maps. The compact constructor
 * checks output and watch names through CimulinkNames.requireName, rejects null output values,
 * replaces null watch values with "nil", and copies every collection.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record LuacuitOutputFrame(
        Map<String, SignalValue> outputs,
        LuacuitStatePatch statePatch,
        List<String> consoleLines,
        List<LuacuitBusWrite> busWrites,
        List<LuacuitBusSnapshot.BusPortRef> busReads,
        List<LuacuitWirelessWrite> wirelessWrites,
        Map<String, String> watchValues
) {
    public LuacuitOutputFrame(
            Map<String, SignalValue> outputs,
            LuacuitStatePatch statePatch,
            List<String> consoleLines,
            List<LuacuitBusWrite> busWrites
    ) {
        // Frames built this way carry no bus reads, wireless writes or watches.
        this(outputs, statePatch, consoleLines, busWrites, List.of(), List.of(), Map.of());
    }

    public LuacuitOutputFrame(
            Map<String, SignalValue> outputs,
            LuacuitStatePatch statePatch,
            List<String> consoleLines,
            List<LuacuitBusWrite> busWrites,
            Map<String, String> watchValues
    ) {
        this(outputs, statePatch, consoleLines, busWrites, List.of(), List.of(), watchValues);
    }

    public LuacuitOutputFrame(
            Map<String, SignalValue> outputs,
            LuacuitStatePatch statePatch,
            List<String> consoleLines,
            List<LuacuitBusWrite> busWrites,
            List<LuacuitWirelessWrite> wirelessWrites,
            Map<String, String> watchValues
    ) {
        // This form takes wireless writes but still leaves busReads empty.
        this(outputs, statePatch, consoleLines, busWrites, List.of(), wirelessWrites, watchValues);
    }

    public LuacuitOutputFrame {
        Map<String, SignalValue> checkedOutputs = new LinkedHashMap<>();
        if (outputs != null) {
            outputs.forEach((name, value) -> checkedOutputs.put(CimulinkNames.requireName(name, "Luacuit output"), requireValue(name, value)));
        }
        // Map.copyOf drops the LinkedHashMap's order, so output order is not preserved, unlike the
        // watches below.
        outputs = Map.copyOf(checkedOutputs);
        statePatch = statePatch == null ? LuacuitStatePatch.EMPTY : statePatch;
        // List.copyOf throws on null elements, so every list must be free of nulls.
        consoleLines = List.copyOf(consoleLines == null ? List.of() : consoleLines);
        busWrites = List.copyOf(busWrites == null ? List.of() : busWrites);
        busReads = List.copyOf(busReads == null ? List.of() : busReads);
        wirelessWrites = List.copyOf(wirelessWrites == null ? List.of() : wirelessWrites);
        Map<String, String> checkedWatches = new LinkedHashMap<>();
        if (watchValues != null) {
            // Each watch name is checked like an output name; a null value is stored as "nil"
            // instead of being rejected.
            watchValues.forEach((name, value) -> checkedWatches.put(CimulinkNames.requireName(name, "Luacuit watch"), sanitizeWatchValue(value)));
        }
        // An unmodifiable view over a LinkedHashMap, unlike the outputs, so watches keep the order
        // the script produced them in.
        watchValues = Collections.unmodifiableMap(checkedWatches);
    }

    private static SignalValue requireValue(String key, SignalValue value) {
        if (value == null) {
            throw new IllegalArgumentException("Luacuit output value cannot be null for " + key);
        }
        return value;
    }

    private static String sanitizeWatchValue(String value) {
        return value == null ? "nil" : value;
    }
}
