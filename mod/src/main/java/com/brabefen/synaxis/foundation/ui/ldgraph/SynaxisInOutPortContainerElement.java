/*
 * Builds a node's port area as a row of two port containers, inputs first and outputs second, both
 * using the same port element factory. buildUI creates the containers. updateUIFromModel acts only
 * on InputOutputPortsNodeModel nodes: it collects the visible inputs in display order that pass
 * portFilter and hands them to the input container, then does the same for the outputs. The null
 * checks make an update that arrives before buildUI a no-op for that side.
 */
package com.brabefen.synaxis.foundation.ui.ldgraph;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.dependency.ModelUpdateVisitor;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.PortContainerElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.InputOutputPortsNodeModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortModel;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.PortNodeModel;

import dev.vfyjxf.taffy.style.FlexDirection;

import java.util.ArrayList;
import java.util.function.Predicate;

public class SynaxisInOutPortContainerElement extends PortContainerElement {

    /**
     * Never null, because a null argument falls back to SynaxisPortElement::new.
     */
    private final SynaxisPortContainer.PortElementFactory elementFactory;
    /**
     * Null until buildUI runs, and both containers are assigned there.
     */
    private SynaxisPortContainer inputPortContainer;
    private SynaxisPortContainer outputPortContainer;

    public SynaxisInOutPortContainerElement(PortNodeModel portNodeModel, Predicate<PortModel> portFilter, SynaxisPortContainer.PortElementFactory elementFactory) {
        super(portNodeModel, portFilter);
        this.elementFactory = elementFactory == null ? SynaxisPortElement::new : elementFactory;
    }

    protected void buildUI() {
        getLayout().flexDirection(FlexDirection.ROW);
        inputPortContainer = new SynaxisPortContainer(elementFactory);
        inputPortContainer.addClass("__in-out-port-container_input__");
        outputPortContainer = new SynaxisPortContainer(elementFactory);
        outputPortContainer.addClass("__in-out-port-container_output__");
        // Child order sets the row order, so the input container comes first.
        addChildren(inputPortContainer, outputPortContainer);
    }

    public void updateUIFromModel(ModelUpdateVisitor visitor) {
        // Any other model type leaves both containers unchanged.
        if (portNodeModel instanceof InputOutputPortsNodeModel portHolder) {
            // A single list serves both passes and is cleared between them.
            var filteredPorts = new ArrayList<PortModel>();
            for (var port : portHolder.getVisibleInputsByDisplayOrder()) {
                if (portFilter.test(port)) {
                    filteredPorts.add(port);
                }
            }
            // Skipped when buildUI has not created the container yet.
            if (inputPortContainer != null) {
                inputPortContainer.updatePorts(visitor, filteredPorts, getGraphView());
            }
            filteredPorts.clear();
            for (var port : portHolder.getVisibleOutputsByDisplayOrder()) {
                if (portFilter.test(port)) {
                    filteredPorts.add(port);
                }
            }
            if (outputPortContainer != null) {
                outputPortContainer.updatePorts(visitor, filteredPorts, getGraphView());
            }
        }
    }

}
