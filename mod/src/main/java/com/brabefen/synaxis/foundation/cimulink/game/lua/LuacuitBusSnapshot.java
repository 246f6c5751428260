/*
 * Immutable map from normalised bus device/port pairs to signal values, queried through read().
 * The public constructor checks every entry and copies it; Builder checks values as they are
 * added, then hands its map to a private constructor that copies without checking again, and an
 * empty Builder yields the shared EMPTY instance. BusPortRef normalisation makes matching ignore
 * case and surrounding whitespace.
 */
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class LuacuitBusSnapshot {
    public static final LuacuitBusSnapshot EMPTY = new LuacuitBusSnapshot(Map.of(), true);
    private final Map<BusPortRef, SignalValue> outputs;

    public LuacuitBusSnapshot(Map<BusPortRef, SignalValue> outputs) {
        Map<BusPortRef, SignalValue> checked = new LinkedHashMap<>();
        if (outputs != null) {
            // A null map gives an empty snapshot; a null ref or value throws
            // IllegalArgumentException naming the ref.
            outputs.forEach((ref, value) -> checked.put(requireRef(ref), requireValue(ref, value)));
        }
        this.outputs = Map.copyOf(checked);
    }

    private LuacuitBusSnapshot(Map<BusPortRef, SignalValue> outputs, boolean trusted) {
        // Called only for EMPTY and from Builder.build, whose entries were checked when they were
        // put.
        this.outputs = outputs == null || outputs.isEmpty() ? Map.of() : Map.copyOf(outputs);
    }

    public Map<BusPortRef, SignalValue> outputs() {
        return outputs;
    }

    /**
     * Blank or null names throw rather than returning empty, because the ref is built before the
     * lookup.
     */
    public Optional<SignalValue> read(String deviceName, String portName) {
        return read(BusPortRef.of(deviceName, portName));
    }

    public Optional<SignalValue> read(BusPortRef ref) {
        return Optional.ofNullable(outputs.get(requireRef(ref)));
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash depend only on the entries, so snapshots built either way compare
        // equal when their contents match.
        return this == other || other instanceof LuacuitBusSnapshot snapshot && outputs.equals(snapshot.outputs);
    }

    @Override
    public int hashCode() {
        return outputs.hashCode();
    }

    @Override
    public String toString() {
        return "LuacuitBusSnapshot[outputs=" + outputs + "]";
    }

    /**
     * Both parts are stored trimmed and lowercased, so "  Pump " with "OUT" and "pump" with "out"
     * are the same key.
     */
    public static final class BusPortRef {
        private final String deviceName;
        private final String portName;

        private BusPortRef(String deviceName, String portName) {
            this.deviceName = normalize(deviceName, "device");
            this.portName = normalize(portName, "port");
        }

        public static BusPortRef of(String deviceName, String portName) {
            return new BusPortRef(deviceName, portName);
        }

        public String deviceName() {
            return deviceName;
        }

        public String portName() {
            return portName;
        }

        @Override
        public boolean equals(Object other) {
            return this == other || other instanceof BusPortRef ref
                    && deviceName.equals(ref.deviceName)
                    && portName.equals(ref.portName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(deviceName, portName);
        }

        @Override
        public String toString() {
            return "BusPortRef[deviceName=" + deviceName + ", portName=" + portName + "]";
        }

        private static String normalize(String value, String role) {
            if (value == null || value.isBlank()) {
                throw new IllegalArgumentException("Luacuit bus " + role + " name cannot be blank");
            }
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            return value.trim().toLowerCase(Locale.ROOT);
        }
    }

    public static final class Builder {
        private final Map<BusPortRef, SignalValue> outputs = new HashMap<>();

        /**
         * A later put whose names normalise to an existing ref replaces that ref's value.
         */
        public Builder put(String deviceName, String portName, SignalValue value) {
            BusPortRef ref = BusPortRef.of(deviceName, portName);
            outputs.put(ref, requireValue(ref, value));
            return this;
        }

        public LuacuitBusSnapshot build() {
            // Returns the shared EMPTY rather than a new instance when nothing was added.
            return outputs.isEmpty() ? EMPTY : new LuacuitBusSnapshot(outputs, true);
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
