// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.node.AbstractNodeModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.node;

import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.GraphElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.gui.node.NodeElement;
import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/** A node of the graph: name, title and position. */
public abstract class AbstractNodeModel extends GraphElementModel {
    /**
     * Keeps name, title and position as plain fields; the title falls back to the name, and
     * position is copied on every get and set.
     */
    private String name = "";
    private Component title;
    private Vector2f position = new Vector2f();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public Component getTitle() {
        return title != null ? title : Component.literal(name);
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public Vector2f getPosition() {
        return new Vector2f(position);
    }

    public void setPosition(Vector2f position) {
        this.position = position == null ? new Vector2f() : new Vector2f(position);
    }

    /** (Re)defines the node's content; plain nodes have none. */
    public void defineNode() {
    }

    public boolean isAllowSelfConnect() {
        return false;
    }

    @Override
    @Nullable
    public GraphElement<?> createElementUI() {
        return new NodeElement(this);
    }
}
