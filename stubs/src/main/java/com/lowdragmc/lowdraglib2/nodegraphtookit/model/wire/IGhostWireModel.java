// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire.IGhostWireModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.wire;

/** Marks a temporary wire shown while the user drags a new wire. */
public interface IGhostWireModel {
}
