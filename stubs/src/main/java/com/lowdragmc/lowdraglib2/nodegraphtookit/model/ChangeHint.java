// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.ChangeHint: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

/** What changed in a model, telling views what to update. */
public enum ChangeHint {
    UNSPECIFIED, DATA, LAYOUT, STYLE, GRAPH_TOPOLOGY
}
