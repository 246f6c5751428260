// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit placemat model: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;

import org.joml.Vector2f;

/** A titled rectangle grouping part of the graph. */
public class PlacematModel extends GraphElementModel {
    private String title = "";
    private Vector2f position = new Vector2f();
    private Vector2f size = new Vector2f(200, 150);

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    public Vector2f getPosition() {
        return new Vector2f(position);
    }

    public void setPosition(Vector2f position) {
        this.position = new Vector2f(position);
    }

    public Vector2f getSize() {
        return new Vector2f(size);
    }

    public void setSize(Vector2f size) {
        this.size = new Vector2f(size);
    }
}
