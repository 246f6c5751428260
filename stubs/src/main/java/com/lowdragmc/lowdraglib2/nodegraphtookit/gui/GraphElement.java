// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;

import org.joml.Vector4f;

/** The element showing one graph model (node, port, wire...); it keeps the model and selection. */
public class GraphElement<M extends GraphElementModel> extends ModelElement {
    private final M model;
    private boolean selected;
    private boolean underRegionSelection;

    public GraphElement(M model) {
        this.model = model;
    }

    public M getModel() {
        return model;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isUnderRegionSelection() {
        return underRegionSelection;
    }

    public void setUnderRegionSelection(boolean underRegionSelection) {
        this.underRegionSelection = underRegionSelection;
    }

    /** Whether a selection rectangle (x, y, width, height) touches this element. */
    public boolean canBeRegionSelected(Vector4f rect) {
        if (model == null || !model.isSelectable()) {
            return false;
        }
        float x = getPositionX();
        float y = getPositionY();
        return x < rect.x + rect.z && x + getSizeWidth() > rect.x && y < rect.y + rect.w && y + getSizeHeight() > rect.y;
    }
}
