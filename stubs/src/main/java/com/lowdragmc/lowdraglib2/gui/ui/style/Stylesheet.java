// Stand-in for LDLib2's stylesheet type: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.style;

/** A stylesheet: its id and source text, kept as values. */
public record Stylesheet(String id, String source) {
}
