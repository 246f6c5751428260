// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.utils.IHistoryStack: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

/** An undo/redo history: items with undo and redo actions, and a current position. */
public interface IHistoryStack {
    /** One recorded step. */
    class HistoryItem {
        private final String name;
        private final Runnable undo;
        private final Runnable redo;

        public HistoryItem(String name, Runnable undo, Runnable redo) {
            this.name = name;
            this.undo = undo;
            this.redo = redo;
        }

        public String getName() {
            return name;
        }

        public void undo() {
            if (undo != null) {
                undo.run();
            }
        }

        public void redo() {
            if (redo != null) {
                redo.run();
            }
        }
    }

    void pushHistory(HistoryItem item);

    /** The item the history currently stands at, or null at the start. */
    HistoryItem getCurrentHistory();

    boolean canUndo();

    boolean canRedo();

    void undo();

    void redo();
}
