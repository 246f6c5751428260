/*
 * Stores the current value of each named port in two maps keyed by port name: one holds the
 * declared SignalType and one holds the value. A port must be defined before it is read or
 * written. Every access checks the name against the types map, and each write also checks the
 * value against the port's type. Because the class is both the SignalReader and the SignalWriter,
 * what one side writes under a name is what the other side reads.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SignalFrame implements SignalReader, SignalWriter {
    private final Map<String, SignalType> types = new LinkedHashMap<>();
    private final Map<String, SignalValue> values = new LinkedHashMap<>();

    public SignalFrame(Collection<PortDef> ports) {
        ports.forEach(this::define);
    }

    public void define(PortDef port) {
        // Rejecting a duplicate keeps a second definition from silently replacing the first port's
        // type and value.
        if (types.containsKey(port.name())) {
            throw new IllegalArgumentException("Duplicate signal frame port: " + port.name());
        }
        types.put(port.name(), port.type());
        values.put(port.name(), port.defaultValue());
    }

    public SignalValue get(String name) {
        requireKnown(name);
        return values.get(name);
    }

    /**
     * Since accepts rejects null, no stored value is ever null, which snapshot's Map.copyOf
     * requires.
     */
    public void set(String name, SignalValue value) {
        SignalType type = requireKnown(name);
        if (!type.accepts(value)) {
            throw new IllegalArgumentException("Value for " + name + " does not match " + type.kind());
        }
        values.put(name, value);
    }

    /**
     * Returns an unmodifiable copy, so later set calls don't change it; unlike the live maps, its
     * iteration order is not definition order.
     */
    public Map<String, SignalValue> snapshot() {
        return Map.copyOf(values);
    }

    /**
     * Only the name is matched, so an InputPort reads whatever was written through an OutputPort
     * with the same name.
     */
    @Override
    public SignalValue read(InputPort port) {
        return get(port.name());
    }

    @Override
    public void write(OutputPort port, SignalValue value) {
        set(port.name(), value);
    }

    private SignalType requireKnown(String name) {
        SignalType type = types.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown signal frame port: " + name);
        }
        return type;
    }
}
