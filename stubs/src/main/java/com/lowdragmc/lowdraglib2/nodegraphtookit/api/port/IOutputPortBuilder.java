// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.api.port.IOutputPortBuilder: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.port;

/** Builder of an output port. */
public interface IOutputPortBuilder extends IPortBuilder {
}
