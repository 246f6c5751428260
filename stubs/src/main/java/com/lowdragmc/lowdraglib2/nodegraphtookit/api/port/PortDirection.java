// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortDirection: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.port;

public enum PortDirection {
    NONE, INPUT, OUTPUT
}
