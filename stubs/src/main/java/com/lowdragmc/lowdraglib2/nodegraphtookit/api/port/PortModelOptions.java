// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.PortModelOptions: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.port;

/** How a port is set up: DEFAULT ports may carry an embedded constant, the others not or hidden. */
public enum PortModelOptions {
    DEFAULT, NO_EMBEDDED_CONSTANT, HIDDEN
}
