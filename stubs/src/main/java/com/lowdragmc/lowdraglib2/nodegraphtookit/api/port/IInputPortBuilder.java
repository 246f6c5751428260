// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit input port builder type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.api.port;

/** Builder of an input port. */
public interface IInputPortBuilder extends IPortBuilder {
}
