// Stand-in for LDLib2's com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget.StickyNoteModel: a plain replacement written from this program's callers.
package com.lowdragmc.lowdraglib2.nodegraphtookit.model.wiget;

import com.lowdragmc.lowdraglib2.nodegraphtookit.model.GraphElementModel;

import org.joml.Vector2f;

/** A note on the graph: position, size, text, font size and collapsed state. */
public class StickyNoteModel extends GraphElementModel {
    /**
     * Position and size are copied on every get and set, so changing a returned vector does not
     * move or resize the note.
     */
    private Vector2f position = new Vector2f();
    private Vector2f size = new Vector2f(150, 100);
    private String content = "";
    private int fontSize = 11;
    private boolean collapsed;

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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
