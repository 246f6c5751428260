// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.SpawnFlags: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

/** How a new node is spawned: DEFAULT adds it to the graph, ORPHAN leaves it out. */
public enum SpawnFlags {
    DEFAULT, ORPHAN
}
