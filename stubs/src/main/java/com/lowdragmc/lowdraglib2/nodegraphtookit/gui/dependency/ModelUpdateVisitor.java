// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.ChangeHint;

import java.util.EnumSet;
import java.util.Set;

/** Carries what changed to the elements being updated. */
public class ModelUpdateVisitor {
    /** A visitor that reports every kind of change. */
    public static final ModelUpdateVisitor ALL = new ModelUpdateVisitor(EnumSet.allOf(ChangeHint.class));

    private final Set<ChangeHint> hints;

    public ModelUpdateVisitor(Set<ChangeHint> hints) {
        this.hints = EnumSet.noneOf(ChangeHint.class);
        this.hints.addAll(hints);
    }

    public static ModelUpdateVisitor of(ChangeHint... hints) {
        var set = EnumSet.noneOf(ChangeHint.class);
        set.addAll(java.util.List.of(hints));
        return new ModelUpdateVisitor(set);
    }

    public boolean hasHint(ChangeHint hint) {
        return hints.contains(hint);
    }
}
