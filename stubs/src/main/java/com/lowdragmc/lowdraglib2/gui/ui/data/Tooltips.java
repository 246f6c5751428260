// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.gui.ui.data.Tooltips: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.gui.ui.data;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** A list of tooltip lines. */
public final class Tooltips {
    private final List<Component> lines;

    public Tooltips(List<Component> lines) {
        this.lines = new ArrayList<>(lines);
    }

    public static Tooltips empty() {
        return new Tooltips(List.of());
    }

    public static Tooltips of(Component... lines) {
        return new Tooltips(List.of(lines));
    }

    public Tooltips append(Component... more) {
        var all = new ArrayList<>(lines);
        all.addAll(List.of(more));
        return new Tooltips(all);
    }

    public List<Component> lines() {
        return List.copyOf(lines);
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }
}
