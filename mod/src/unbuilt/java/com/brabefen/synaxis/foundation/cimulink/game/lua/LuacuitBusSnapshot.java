/*
 * An immutable snapshot of signal values keyed by device and port name, which can be read back
 * with names in any case. BusPortRef trims and lower-cases both names, so " Lamp " with "OUT" and
 * "lamp" with "out" address the same entry. The constructor and the Builder reject null refs,
 * blank names and null values. The Builder collects entries, and build passes them through the
 * same constructor checks.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public record LuacuitBusSnapshot(Map<LuacuitBusSnapshot.BusPortRef, SignalValue> outputs) {
    public static final LuacuitBusSnapshot EMPTY = new LuacuitBusSnapshot(Map.of());

    /**
     * Checks every entry, then makes an unmodifiable copy, whose iteration order is not that of
     * the input. A null map gives an empty snapshot.
     */
    public LuacuitBusSnapshot {
        Map<BusPortRef, SignalValue> checked = new LinkedHashMap<>();
        if (outputs != null) {
            outputs.forEach((ref, value) -> checked.put(requireRef(ref), requireValue(ref, value)));
        }
        outputs = Map.copyOf(checked);
    }

    /**
     * A null or blank name throws from BusPortRef instead of returning empty.
     */
    public Optional<SignalValue> read(String deviceName, String portName) {
        return Optional.ofNullable(outputs.get(BusPortRef.of(deviceName, portName)));
    }

    public static Builder builder() {
        return new Builder();
    }

    public record BusPortRef(String deviceName, String portName) {
        public BusPortRef {
            deviceName = normalize(deviceName, "device");
            portName = normalize(portName, "port");
        }

        public static BusPortRef of(String deviceName, String portName) {
            return new BusPortRef(deviceName, portName);
        }

        private static String normalize(String value, String role) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("Luacuit bus " + role + " name cannot be blank");
            }
            return value.trim().toLowerCase(Locale.ROOT);
        }
    }

    public static final class Builder {
        private final Map<BusPortRef, SignalValue> outputs = new LinkedHashMap<>();

        /**
         * A later put with the same normalized names replaces the earlier value. The second ref is
         * built only to name the entry in the error message.
         */
        public Builder put(String deviceName, String portName, SignalValue value) {
            outputs.put(BusPortRef.of(deviceName, portName), requireValue(BusPortRef.of(deviceName, portName), value));
            return this;
        }

        public LuacuitBusSnapshot build() {
            return new LuacuitBusSnapshot(outputs);
        }
    }

    private static BusPortRef requireRef(BusPortRef ref) {
        if (ref == null) {
            throw new IllegalArgumentException("Luacuit bus snapshot ref cannot be null");
        }
        return ref;
    }

    private static SignalValue requireValue(BusPortRef ref, SignalValue value) {
        if (value == null) {
            throw new IllegalArgumentException("Luacuit bus snapshot value cannot be null for " + ref);
        }
        return value;
    }
}
