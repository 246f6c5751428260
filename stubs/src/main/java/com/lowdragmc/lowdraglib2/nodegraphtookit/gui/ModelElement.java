// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.gui.ModelElement: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.gui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;

/** An element inside a graph view; it finds its graph view among its ancestors. */
public class ModelElement extends UIElement {
    private boolean built;
    /** The graph view this element is in, found when it is added to one. */
    protected GraphView graphView;

    public ModelElement() {
    }

    /** The graph view this element is in, or null. */
    public GraphView getGraphView() {
        for (UIElement element = getParent(); element != null; element = element.getParent()) {
            if (element instanceof GraphView view) {
                graphView = view;
                return view;
            }
        }
        return graphView;
    }

    public void setGraphView(GraphView graphView) {
        this.graphView = graphView;
    }

    /** Builds the element's children once; subclasses add them in buildUI. */
    protected void ensureBuilt() {
        if (!built) {
            built = true;
            buildUI();
        }
    }

    protected void buildUI() {
    }

    @Override
    protected void onAdded() {
        getGraphView();
        ensureBuilt();
    }

    /** Brings the element in line with its model. */
    public void updateUIFromModel(ModelUpdateVisitor visitor) {
    }

    /** Builds the element if needed and updates it for every kind of change. */
    public void doCompleteUpdate() {
        ensureBuilt();
        updateUIFromModel(ModelUpdateVisitor.ALL);
    }
}
