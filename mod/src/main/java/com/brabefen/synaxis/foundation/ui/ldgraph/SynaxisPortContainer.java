/*
 * Keeps a column of port elements in step with a list of port models, reusing elements by identity
 * across calls. updatePorts rebuilds the identity map, changes the child list only when the order
 * differs, then refreshes new elements fully and reused ones through the visitor.
 */
package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphView;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A column of port elements made by the given factory. Each update keeps the element of a port
 * that is still listed, makes elements for new ports, drops the rest and puts them in the listed
 * order.
 */
public class SynaxisPortContainer extends UIElement {

    @FunctionalInterface
    public interface PortElementFactory {
        PortElement create(PortModel port);
    }

    private final PortElementFactory elementFactory;
    /**
     * Keyed by reference, so a port model that is equal but not the same object gets a fresh
     * element.
     */
    private final Map<PortModel, PortElement> portElements = new IdentityHashMap<>();

    public SynaxisPortContainer(PortElementFactory elementFactory) {
        this.elementFactory = elementFactory;
        getLayout().flexDirection(FlexDirection.COLUMN);
    }

    public void updatePorts(ModelUpdateVisitor visitor, List<PortModel> ports, GraphView graphView) {
        var previous = new IdentityHashMap<>(portElements);
        var ordered = new ArrayList<PortElement>(ports.size());
        var created = new ArrayList<PortElement>();
        portElements.clear();
        for (PortModel port : ports) {
            // Removing marks a port as reused; if the same port appears twice, as in [A, A], the
            // second gets a new element and the map keeps that one.
            PortElement element = previous.remove(port);
            if (element == null) {
                element = elementFactory.create(port);
                element.setGraphView(graphView);
                created.add(element);
            }
            portElements.put(port, element);
            ordered.add(element);
        }
        // Skipping this when the order is unchanged avoids detaching and re-adding every child.
        if (!getChildren().equals(ordered)) {
            clearAllChildren();
            ordered.forEach(this::addChild);
        }
        for (PortElement element : ordered) {
            if (created.contains(element)) {
                element.doCompleteUpdate();
            } else {
                element.updateUIFromModel(visitor);
            }
        }
    }
}
