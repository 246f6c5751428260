// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.Capabilities: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

/** What the user may do with a graph element. */
public enum Capabilities {
    SELECTABLE, DELETABLE, MOVABLE, COPIABLE, RENAMABLE, RESIZABLE, COLLAPSIBLE, ASCENDABLE
}
