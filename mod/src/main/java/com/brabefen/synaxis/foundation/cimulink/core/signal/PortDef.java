/*
 * Describes one port: its name, direction, signal type and the value it starts with. The
 * constructor rejects a missing direction or type. When no default is given it takes the type's
 * own default, and it then checks that the default fits the type. The four factories fix the
 * direction, and SignalFrame.define seeds its values from these definitions.
 */
package com.brabefen.synaxis.foundation.cimulink.core.signal;

import com.brabefen.synaxis.foundation.cimulink.core.CimulinkNames;

public record PortDef(
        String name,
        PortDirection direction,
        SignalType type,
        SignalValue defaultValue
) {

    public PortDef {
        name = CimulinkNames.requireName(name, "port");
        if (direction == null) {
            throw new IllegalArgumentException("Port " + name + " has no direction");
        }
        if (type == null) {
            throw new IllegalArgumentException("Port " + name + " has no signal type");
        }
        // For example, input("x", SignalType.REAL) starts at Real(0.0), and a BUNDLE port starts
        // with every field at its own default.
        defaultValue = defaultValue == null ? type.defaultValue() : defaultValue;
        // A mismatched explicit default, such as a Bool on a REAL port, fails here rather than
        // later when the frame is read.
        if (!type.accepts(defaultValue)) {
            throw new IllegalArgumentException("Default value for port " + name + " does not match " + type.kind());
        }
    }

    public static PortDef input(String name, SignalType type) {
        return new PortDef(name, PortDirection.INPUT, type, null);
    }

    public static PortDef output(String name, SignalType type) {
        return new PortDef(name, PortDirection.OUTPUT, type, null);
    }

    public static PortDef input(String name, SignalType type, SignalValue defaultValue) {
        return new PortDef(name, PortDirection.INPUT, type, defaultValue);
    }

    public static PortDef output(String name, SignalType type, SignalValue defaultValue) {
        return new PortDef(name, PortDirection.OUTPUT, type, defaultValue);
    }
}
