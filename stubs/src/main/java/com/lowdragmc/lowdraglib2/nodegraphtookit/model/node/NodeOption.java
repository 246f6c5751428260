// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.NodeOption: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import net.minecraft.network.chat.Component;

/** A node option: an id and a port (not wired) whose embedded constant holds the value. */
public class NodeOption {
    private final String id;
    private final PortModel portModel;
    private Component displayName;
    private boolean showInInspectorOnly;

    public NodeOption(String id, PortModel portModel) {
        this.id = id;
        this.portModel = portModel;
    }

    public String getId() {
        return id;
    }

    public PortModel getPortModel() {
        return portModel;
    }

    public Component getDisplayName() {
        return displayName != null ? displayName : portModel.getDisplayName();
    }

    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public boolean isShowInInspectorOnly() {
        return showInInspectorOnly;
    }

    public void setShowInInspectorOnly(boolean showInInspectorOnly) {
        this.showInInspectorOnly = showInInspectorOnly;
    }

    /** The option's current value. */
    public Object getValue() {
        var constant = portModel.getEmbeddedValue();
        return constant == null ? null : constant.getValue();
    }
}
