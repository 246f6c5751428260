// Stand-in for LDLib2's history stack implementation: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import java.util.ArrayList;
import java.util.List;

/** A list of history items and a cursor; pushing drops the redo tail. */
public class HistoryStack implements IHistoryStack {
    private final List<HistoryItem> items = new ArrayList<>();
    private int position = -1;

    @Override
    public void pushHistory(HistoryItem item) {
        while (items.size() > position + 1) {
            items.remove(items.size() - 1);
        }
        items.add(item);
        position = items.size() - 1;
    }

    @Override
    public HistoryItem getCurrentHistory() {
        return position < 0 ? null : items.get(position);
    }

    @Override
    public boolean canUndo() {
        return position >= 0;
    }

    @Override
    public boolean canRedo() {
        return position + 1 < items.size();
    }

    @Override
    public void undo() {
        if (canUndo()) {
            items.get(position--).undo();
        }
    }

    @Override
    public void redo() {
        if (canRedo()) {
            items.get(++position).redo();
        }
    }

    public void clear() {
        items.clear();
        position = -1;
    }
}
