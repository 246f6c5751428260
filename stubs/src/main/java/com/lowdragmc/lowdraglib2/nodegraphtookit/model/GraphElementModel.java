// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.graph.GraphModel;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/** An element of a graph model: its uid, owning graph model, capabilities and colour. */
public abstract class GraphElementModel {
    private UUID uid = UUID.randomUUID();
    private GraphModel graphModel;
    private final Set<Capabilities> capabilities = EnumSet.of(Capabilities.SELECTABLE, Capabilities.DELETABLE, Capabilities.MOVABLE, Capabilities.COPIABLE);
    private int elementColor = -1;
    private boolean userColor;

    public UUID getUid() {
        return uid;
    }

    public void setUid(UUID uid) {
        this.uid = uid == null ? UUID.randomUUID() : uid;
    }

    public GraphModel getGraphModel() {
        return graphModel;
    }

    public void setGraphModel(GraphModel graphModel) {
        this.graphModel = graphModel;
    }

    public void setCapability(Capabilities capability, boolean enabled) {
        if (enabled) {
            capabilities.add(capability);
        } else {
            capabilities.remove(capability);
        }
    }

    public boolean hasCapability(Capabilities capability) {
        return capabilities.contains(capability);
    }

    public void clearCapabilities() {
        capabilities.clear();
    }

    public boolean isDeletable() {
        return hasCapability(Capabilities.DELETABLE);
    }

    public boolean isSelectable() {
        return hasCapability(Capabilities.SELECTABLE);
    }

    public boolean isMovable() {
        return hasCapability(Capabilities.MOVABLE);
    }

    public int getElementColor() {
        return elementColor;
    }

    public void setColor(int color) {
        this.elementColor = color;
        this.userColor = true;
    }

    public boolean hasUserColor() {
        return userColor;
    }

    public void resetColor() {
        this.userColor = false;
        this.elementColor = -1;
    }

    /** The element that shows this model in a graph view, or null for none. */
    @Nullable
    public GraphElement<?> createElementUI() {
        return null;
    }
}
